package bratenia.ccma.common.ui.fields.status;

/**
 * A line of status text with its level, shown under a wizard step.
 */
public final class StatusMessage {

    private final String text;
    private final StatusLevel level;

    public StatusMessage(String text, StatusLevel level) {
        this.text = text;
        this.level = level;
    }

    public String getText() {
        return text;
    }

    public StatusLevel getLevel() {
        return level;
    }
}
