package bratenia.ccma.gui.panes;

import bratenia.ccma.core.model.processing.effects.BaselineEffect;
import bratenia.ccma.core.util.baseline.BaselineCorrection;
import bratenia.ccma.g.f.baseline.BaselineEditor;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;

/**
 * The content of an editor window: a pane that changes the open spectrum through its editor and
 * shares the editor's Apply button.
 */
public abstract class EditorPane extends StackPane
{
   private final BaselineEditor editor;

   protected EditorPane(final BaselineEditor editor)
   {
      this.editor = editor;
   }

   public BaselineEditor getEditor()
   {
      return this.editor;
   }

   protected void setContent(final Node content)
   {
      getChildren().setAll(content);
   }

   public Button getApplyButton()
   {
      return this.editor.getApplyButton();
   }

   /**
    * Whether Apply can keep the baseline: one that corrects something.
    */
   protected boolean isApplicable(final BaselineEffect baseline)
   {
      return (baseline != null) && (baseline.getInfo().getType() != BaselineCorrection.SplineType.NONE);
   }

   /**
    * Called once the editor has closed; subclasses remove their listeners here.
    */
   public void dispose()
   {
   }
}
