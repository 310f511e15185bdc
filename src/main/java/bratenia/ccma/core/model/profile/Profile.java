package bratenia.ccma.core.model.profile;

/**
 * A spectrum as a file holds it, tied to the compound library it is profiled against.
 */
public interface Profile {
    String getLibraryKey();

    /**
     * Makes sure the processed spectrum is available.
     */
    void ensureLoaded();
}
