package bratenia.ccma.g.f.baseline;

import bratenia.ccma.app.AppContext;
import bratenia.ccma.common.ui.util.LayoutSpacing;
import bratenia.ccma.core.model.processing.effects.BaselineEffect;
import bratenia.ccma.core.ui.controls.AppButton;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.util.baseline.BaselineCorrection;
import bratenia.utils.fx.FxThread;


import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The baseline correction window, owned by the main window: the baseline pane working on the open
 * spectrum, with Apply, which keeps the spectrum's current baseline, and Cancel (or closing the
 * window), which brings back the baseline it had when the window opened.
 */
public final class BaselineEditor extends Stage
{
   private final AppContext context;

   private final Button applyButton = new AppButton("Apply");

   private final Button cancelButton = new AppButton("Cancel");

   // The spectrum's baseline effect when the window opened, or a NONE baseline.
   private final BaselineEffect originalBaseline;

   private BaselineEffect currentBaseline;

   private final BaselinePane pane;

   /**
    * Builds the window for the open spectrum; call on the FX thread.
    */
   public BaselineEditor(final AppContext context)
   {
      this.context = context;
      this.originalBaseline = context.getProcessor().getProfile().getEffectChain().effects()
                                     .filter( effect -> effect instanceof BaselineEffect)
                                     .map( effect -> (BaselineEffect) effect)
                                     .findFirst()
                                     .orElse( new BaselineEffect( new BaselineCorrection.Settings(BaselineCorrection.SplineType.NONE),
                                                                  new double[0], new double[0]));
      this.currentBaseline = this.originalBaseline;
      this.pane = new BaselinePane(this);

      this.applyButton.setDefaultButton(true);
      this.applyButton.setOnAction( event -> close());
      this.cancelButton.setCancelButton(true);
      this.cancelButton.setOnAction( event ->
                                     {
                                        setBaseline( this.originalBaseline, true);
                                        close();
                                     });
      setOnCloseRequest( event -> setBaseline( this.originalBaseline, true));
      setOnHidden( event -> this.pane.dispose());

      final HBox buttons = new HBox( LayoutSpacing.em(0.5), this.applyButton, this.cancelButton);
      buttons.setAlignment(Pos.CENTER_RIGHT);
      buttons.setPadding(new Insets(LayoutSpacing.em(1.0)));

      final BorderPane layout = new BorderPane(this.pane);
      layout.setPadding(new Insets( LayoutSpacing.em(1.0), 0, 0, 0));
      layout.setBottom(buttons);

      initOwner(context.getMainWindow());
      initModality(Modality.WINDOW_MODAL);
      setTitle("Baseline correction");
      setScene(new Scene(layout));
   }

   /**
    * Opens the window on the open spectrum, or says that a spectrum must be opened first.
    */
   public static void open(final AppContext context)
   {
      if (context.getProcessor().getProfile() == null)
      {
         Dialogs.showWarning( context.getMainWindow(), "Open a spectrum first (File > Open spectrum).", "Baseline correction", false);
      }
      else
      {
         final BaselineEditor editor = new BaselineEditor(context);
         editor.show();
         // At the top of the main window, so the bottom of the spectrum, where the baseline is,
         // stays in sight.
         editor.setY(context.getMainWindow().getY());
      }
   }

   public AppContext getContext()
   {
      return this.context;
   }

   public Button getApplyButton()
   {
      return this.applyButton;
   }

   public BaselineEffect getOriginalBaseline()
   {
      return this.originalBaseline;
   }

   public BaselineEffect getCurrentBaseline()
   {
      return this.currentBaseline;
   }

   /**
    * Puts the baseline into the open spectrum's effect chain in place of its baseline effect (a
    * NONE baseline only takes that out), on the FX thread.
    *
    * @param update Whether the spectrum is processed again at once, so the window redraws it.
    */
   public void setBaseline(final BaselineEffect baseline, final boolean update)
   {
      FxThread.run( () ->
                    {
                       this.context.getProcessor().getProfile().getEffectChain().replaceBaseline(
                             baseline.getInfo().getType() != BaselineCorrection.SplineType.NONE ? baseline : null);
                       this.currentBaseline = baseline;
                       if (update)
                       {
                          this.context.getProcessor().update();
                       }
                       this.pane.updateButtons();
                    });
   }
}
