package bratenia.ccma.core.filter;

/**
 * Chooses which compounds take part in a profile.
 */
public class CompoundFilter {
}
