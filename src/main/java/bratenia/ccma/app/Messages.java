/*
 * Holds fixed English texts as public constants and splits two-form texts at their first bar. A
 * caller picks a form with singular, plural or pluralize, then fills its placeholders with printf.
 * One-form texts, such as the dialog titles and the baseline settings labels, pass through the
 * form helpers unchanged. No state is kept, and the protected constructor leaves the class open to
 * subclasses such as Strings.
 */
package bratenia.ccma.app;

/**
 * User-facing texts of the program and the helpers to use them. A text with two forms is written
 * "singular|plural"; placeholders are those of {@link String#format}.
 */
public class Messages
{
    // Batch operations: the progress text (one file | file %d of %d), the result, the title
    public static final String batchAutoFitDelayDialogText$ = "Auto-fitting the spectrum ...|Auto-fitting spectrum %d of %d ...";
    /**
     * Only the plural form holds placeholders; String.format ignores extra arguments, so passing
     * the counts to the singular form does no harm.
     */
    public static final String batchAutoFitFinishedDialogCompletedText$ = "The spectrum was auto-fitted.|%d of %d spectra were auto-fitted.";
    public static final String batchAutoFitFinishedDialogTitle$ = "Batch auto-fit";
    public static final String batchEditDelayDialogText$ = "Editing the spectrum ...|Editing spectrum %d of %d ...";
    public static final String batchEditFinishedDialogCompletedText$ = "The spectrum was edited.|%d of %d spectra were edited.";
    public static final String batchEditFinishedDialogTitle$ = "Batch edit";
    public static final String batchImportDialogText$ = "Importing the profile ...|Importing the profile into spectrum %d of %d ...";
    public static final String batchImportProfileFinishedDialogCompletedText$ = "The profile was imported into the spectrum.|The profile was imported into %d of %d spectra.";
    public static final String batchProfileImportFinishedDialogTitle$ = "Batch profile import";
    public static final String batchLinearFitDelayDialogText$ = "Fitting the spectrum ...|Fitting spectrum %d of %d ...";
    public static final String batchLinearFitFinishedDialogCompletedText$ = "The spectrum was fitted.|%d of %d spectra were fitted.";
    public static final String batchLinearFitFinishedDialogTitle$ = "Batch linear fit";
    public static final String batchCompoundSnappingDelayDialogText$ = "Snapping the compounds of the spectrum ...|Snapping the compounds of spectrum %d of %d ...";
    public static final String batchCompoundSnapFinishedDialogCompletedText$ = "The compounds of the spectrum were snapped.|The compounds of %d of %d spectra were snapped.";
    public static final String batchCompoundSnappingFinishedDialogTitle$ = "Batch compound snapping";
    public static final String batchpHImportDelayDialogText$ = "Importing the pH information ...|Importing the pH information into spectrum %d of %d ...";
    public static final String batchpHImportFinishedDialogCompletedText$ = "The pH information was imported into the spectrum.|The pH information was imported into %d of %d spectra.";
    public static final String batchpHimportFinishedDialogTitle$ = "Batch pH import";
    /**
     * Unlike the texts above, both forms hold a placeholder, so the count must be passed even for
     * the singular: printf(singular(this), 1) gives "1 file was skipped."
     */
    public static final String batchEditFinishedDialogSkippedText$ = "%d file was skipped.|%d files were skipped.";
    public static final String batchEditFinishedDialogFailedText$ = "These files could not be processed:";
    /**
     * One form only; its %d takes a count, so printf(this, 3) gives "and 3 more".
     */
    public static final String batchEditFinishedDialogFailedMoreText$ = "and %d more";

    // Baseline settings menu
    public static final String bcSettingsWhitLambdaLabel$ = "Smoothing (lambda)";
    /**
     * One-form labels; singular and plural both return them unchanged.
     */
    public static final String bcSettingsWhitLambdaSliderLowTxt$ = "Low";
    public static final String bcSettingsWhitLambdaSliderNormalTxt$ = "Normal";
    public static final String bcSettingsWhitLambdaSliderHighTxt$ = "High";
    public static final String bcSettingsBreakpointFreqLabel$ = "Breakpoint frequency";
    public static final String bcSettingsBreakpointFreqLowItemTxt$ = "Low";
    public static final String bcSettingsBreakpointFreqNormalItemTxt$ = "Normal";
    public static final String bcSettingsBreakpointFreqHighItemTxt$ = "High";
    public static final String bcSettingsBreakpointFreqVhighItemTxt$ = "Very high";
    public static final String bcSettingsBreakpointFreqExtremeItemTxt$ = "Extreme";
    public static final String bcSettingsBreakpointFreqCustomItemTxt$ = "User-defined";

    // Images: year and holder
    public static final String imageUtilsCopyrightString$ = "Copyright %s %s";

    /**
     * Protected rather than private so that Strings can extend the class; every member is static,
     * so no instance is needed.
     */
    protected Messages()
    {
    }

    /** The singular form of a "singular|plural" text; a text of one form is returned as it is. */
    public static String singular(String text)
    {
        // Only the first bar counts: for "a|b|c", singular gives "a" and plural gives "b|c". A
        // null text throws NullPointerException here.
        int bar = text.indexOf('|');
        return bar < 0 ? text : text.substring(0, bar);
    }

    /** The plural form of a "singular|plural" text; a text of one form is returned as it is. */
    public static String plural(String text)
    {
        int bar = text.indexOf('|');
        return bar < 0 ? text : text.substring(bar + 1);
    }

    /**
     * Returns the plural form when plural is true, else the singular; for example,
     * pluralize(batchEditFinishedDialogCompletedText$, true) gives "%d of %d spectra were edited."
     */
    public static String pluralize(String text, boolean plural)
    {
        return plural ? plural(text) : singular(text);
    }

    /**
     * Fills the placeholders with String.format in the default locale; too few arguments throw an
     * IllegalFormatException. Example: printf(plural(batchAutoFitDelayDialogText$), 2, 5) gives
     * "Auto-fitting spectrum 2 of 5 ...".
     */
    public static String printf(String format, Object... args)
    {
        return String.format(format, args);
    }
}
