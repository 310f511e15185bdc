package bratenia.ccma.common.ui.fields.status;

/**
 * How a status message reads: as a good outcome or as an error.
 */
public enum StatusLevel {
    OK, ERR
}
