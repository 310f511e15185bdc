/*
 * Holds what one .cnx file carries: metadata, spectrum settings and profile, fixed once built.
 * CnxFiles.read passes the data that Gson parsed back through this constructor, so the defaults
 * below apply to every file it reads.
 */
package bratenia.ccma.core.io.cnx;

import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;

import java.util.Map;
import java.util.TreeMap;

/**
 * The contents of a .cnx file: metadata, the spectrum with its settings, and its profile.
 */
public final class CnxData {
    private final Map<String, String> metadata;
    private final ProfileSettings settings;
    private final MetaProfile profile;

    public CnxData(Map<String, String> metadata, ProfileSettings settings, MetaProfile profile) {
        // A missing map becomes an empty TreeMap and a missing profile a new MetaProfile, so those
        // two getters never answer null; settings are kept as given and may be null.
        this.metadata = metadata == null ? new TreeMap<>() : metadata;
        this.settings = settings;
        this.profile = profile == null ? new MetaProfile() : profile;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public ProfileSettings getSettings() {
        return settings;
    }

    public MetaProfile getProfile() {
        return profile;
    }
}
