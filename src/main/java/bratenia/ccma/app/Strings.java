/*
 * Adds the texts of the baseline editor, the JCAMP export wizard and the batch processing wizard
 * to those of Messages. It extends Messages, so its own constants, the inherited ones and the
 * helpers are all reached through one class. It keeps no state.
 */
package bratenia.ccma.app;

/**
 * User-facing texts of the baseline editor and the wizards; the helpers are those of
 * {@link Messages}.
 */
public class Strings extends Messages
{
    // Baseline editor
    public static final String baselineTabFindBCButtonText$ = "Compute baseline";
    public static final String baselineTabResetButtonText$ = "Reset baseline";
    public static final String baselineTabAutoBaselineGroupTitle$ = "Automatic baseline";
    public static final String baselineTabAutoDelayDialogText$ = "Computing the baseline ...";
    public static final String baselineTabLinearStatusText$ = "Linear baseline applied";
    public static final String baselineTabSplineStatusText$ = "Spline baseline applied";
    /**
     * The bold tags are part of the text, and printf leaves them as they are.
     */
    public static final String baselineTabLine1LabelText$ = "<b>Baseline correction</b> takes a slowly varying baseline away from the spectrum, so that the peaks stand on zero.";
    public static final String baselineTabLine2LabelText$ = "Choose a method: <b>Linear</b>, <b>CMX</b>, <b>Whittaker</b> or <b>BXR</b>. The settings button next to it sets the breakpoint frequency and, for Whittaker and BXR, the smoothing.";
    // The key that moves between the controls
    public static final String baselineTabLine3LabelText$ = "Press <b>%s</b> to move between the controls.";
    /**
     * Either key text fills the %s above: printf(baselineTabLine3LabelText$,
     * baselineTabLine3KeyText$) gives the line with Tab in bold.
     */
    public static final String baselineTabLine3KeyText$ = "Tab";
    public static final String baselineTabLine3OSXKeyText$ = "Tab (with keyboard navigation turned on)";
    public static final String baselineTabLine4LabelText$ = "<b>Compute baseline</b> shows the corrected spectrum; <b>Reset baseline</b> brings back the original one.";
    public static final String baselineTabLine5LabelText$ = "<b>Apply</b> keeps the correction and remembers the method and its settings for the next time.";

    // JCAMP export wizard
    public static final String batchExportWiz1Summary$ = "Choose files";
    public static final String batchExportWiz1ScanningDelayMsg$ = "Looking for .cnx files ...";
    /**
     * Only the plural form holds %d: printf(plural(this), 4) gives "4 .cnx spectra found".
     */
    public static final String batchExportWiz1SomeCNXChosenMsg$ = "One .cnx spectrum found|%d .cnx spectra found";
    public static final String batchExportWiz2Summary$ = "Summary";
    /**
     * Both forms hold %d, so the count is passed for either; with 1, the singular gives the
     * sentence about one spectrum with its number in bold.
     */
    public static final String batchExportWiz2FilesDescTxt$ = "<b>%d</b> spectrum will be written in JCAMP-DX format.|<b>%d</b> spectra will be written in JCAMP-DX format.";
    public static final String batchExportWiz2FilesWarning$ = "Each .jdx file is written beside its .cnx file; a .jdx of the same name is replaced.";

    // Batch processing wizard
    public static final String batchProcessWizBcSummary$ = "Baseline correction";
    /**
     * One form; singular and plural return it unchanged.
     */
    public static final String batchProcessWizBcDescription$ = "Choose the baseline correction method and its settings:";
}
