package bratenia.ccma.core.io.profile;

import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.Profile;
import bratenia.ccma.core.model.settings.ProfileSettings;

import java.nio.file.Path;
import java.util.Map;

/**
 * A .cnx file as the window works with it: its source, its spectrum and its profile.
 */
public final class ProfileFile {
    private final Path source;
    private final ProfileSettings settings;
    private final MetaProfile metaProfile;
    private final Map<String, String> metadata;

    public ProfileFile(Path source, ProfileSettings settings, MetaProfile metaProfile) {
        this(source, settings, metaProfile, null);
    }

    /**
     * @param metadata the metadata read with the file, or null when it is not known
     */
    ProfileFile(Path source, ProfileSettings settings, MetaProfile metaProfile, Map<String, String> metadata) {
        this.source = source;
        this.settings = settings;
        this.metaProfile = metaProfile;
        this.metadata = metadata;
    }

    public Path getSource() {
        return source;
    }

    public Profile getProfile() {
        return settings;
    }

    public MetaProfile getMetaProfile() {
        return metaProfile;
    }

    Map<String, String> getMetadata() {
        return metadata;
    }
}
