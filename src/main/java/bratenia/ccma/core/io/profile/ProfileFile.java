package bratenia.ccma.core.io.profile;

import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.Profile;
import bratenia.ccma.core.model.settings.ProfileSettings;

import java.nio.file.Path;

/**
 * A .cnx file as the window works with it: its source, its spectrum and its profile.
 */
public final class ProfileFile {
    private final Path source;
    private final ProfileSettings settings;
    private final MetaProfile metaProfile;

    public ProfileFile(Path source, ProfileSettings settings, MetaProfile metaProfile) {
        this.source = source;
        this.settings = settings;
        this.metaProfile = metaProfile;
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
}
