/*
 * Builds the baseline-correction tab of an editor: wrapped help text on the left, and on the right
 * a spline-type drop-down, a settings popup toggle, an action button and, in developer builds
 * except under one user account, a CNX load button and file drop support. The action button resets
 * to the editor's original baseline, computes a linear baseline at once, starts an
 * AutoBaselineTask for the spline types, or starts a LoadBaselineTask that reads breakpoints from
 * a CNX file or from preferences. customBaseline holds the last result; comparing it with the
 * editor's current baseline chooses both the button label and whether a press resets. Pressing the
 * editor's apply button stores the type, settings and breakpoints in preferences, which a later
 * LoadBaselineTask(false, null) reads back. The constructor attaches the listeners and dispose
 * detaches the ones kept in fields.
 */
package bratenia.ccma.g.f.baseline;

import bratenia.ccma.application.context.ApplicationHolder;
import bratenia.ccma.application.prefs.AppPreferences;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.model.processing.baseline.SplineDefaults;
import bratenia.ccma.core.model.processing.effects.BaselineEffect;
import bratenia.ccma.core.model.processing.effects.Effect;
import bratenia.ccma.core.ui.controls.AppButton;
import bratenia.ccma.core.ui.controls.StyledTooltip;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.core.ui.controls.window.MainWindow;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.ui.dialogs.MessageTask;
import bratenia.ccma.core.ui.dialogs.progress.ProgressDialog;
import bratenia.ccma.common.ui.files.FileFilter;
import bratenia.ccma.core.files.types.FileType;
import bratenia.ccma.ui.spline.SplineOptionsMenu;
import bratenia.ccma.common.ui.util.HtmlText;
import bratenia.ccma.common.ui.util.LayoutSpacing;
import bratenia.ccma.core.ui.widgets.TitledGroup;
import bratenia.ccma.core.ui.widgets.cells.SplineTypeCell;
import bratenia.ccma.core.util.FeatureFlags;
import bratenia.ccma.images.FileDropHandler;
import bratenia.ccma.images.ImageUtils;
import bratenia.ccma.core.util.baseline.BaselineCorrection;
import bratenia.ccma.app.AppContext;
import bratenia.ccma.app.Strings;
import bratenia.ccma.gui.panes.EditorPane;
import bratenia.utils.OsInfo;
import bratenia.utils.Timing;
import bratenia.utils.fx.FxThread;
import bratenia.utils.logging.Log;
import bratenia.utils.concurrent.CancellableTask;

import java.io.File;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

/**
 * Editor tab whose controls, listeners and background tasks all act on the owning BaselineEditor's
 * baseline. The same developer-build and user-name test appears in three places (type list, button
 * row, drop handler), so LAST_BASELINE, the CNX button and dropping files are offered together or
 * not at all.
 */
final class BaselinePane extends EditorPane
{
   // The drop-down containing different baseline types
   private final ComboBox               baselineTypeBox = ApplicationHolder.getInstance().isDeveloperBuild() && (System.getProperty("user.name").compareTo("jdoe") != 0) ?
         new ComboBox(FXCollections.<BaselineCorrection.SplineType>observableArrayList(EnumSet.complementOf(EnumSet.of(BaselineCorrection.SplineType.NONE)))) :
         new ComboBox(FXCollections.<BaselineCorrection.SplineType>observableArrayList(EnumSet.complementOf(EnumSet.of(BaselineCorrection.SplineType.NONE, BaselineCorrection.SplineType.LAST_BASELINE))));

   // The button which computes, resets or loads the baseline.
   private final Button                 actionButton = new AppButton(Strings.baselineTabFindBCButtonText$);

   // The button which loads a baseline from a CNX file
   private final Button                 loadFileButton = new AppButton("", ImageUtils.createImageView("/graphics/icons/filechooser/16x16/cnxfile.png"));

   // The button which opens the settings for the type of baseline chosen.
   private final Button                 settingsButton = new AppButton("", ImageUtils.createImageView("/graphics/icons/processor/16x16/effect.settings.png"));

   // The popup containing the settings for the baseline type
   private final SplineOptionsMenu      settingsPopup = new SplineOptionsMenu(baselineTypeBox.valueProperty());

   private final boolean[]              flags = null;

   // The baseline last computed by this pane, if any.
   private BaselineEffect               customBaseline;

   // Listener invoked when settings are chosen.
   private MapChangeListener            settingsListener;

   // Listener on the busy state of the main window
   private ChangeListener               disableListener;

   // Action handler storing the settings in preferences.
   private ActionHandler                actionHandler;

   /**
    * Initializes a new instance.
    * @param editor The editor this pane belongs to.
    */
   public BaselinePane(final BaselineEditor editor)
   {
      // buildLayout and bindListeners both go through getEditor(), so they run after the
      // superclass constructor has received the editor.
      super(editor);

      //Initialize area and inner controls
      buildLayout();

      // Runs after buildLayout has set the type box from the original baseline, so the first label
      // already matches that type, and before bindListeners, so no handler reacts to this set-up.
      updateButtons();

      // Add the listeners.
      bindListeners();
   }

   /**
    * Cleans up listeners.
    */
   @Override
   public void dispose()
   {
      // Detaches the handlers kept in fields, so the main window's busy property and the editor's
      // apply button stop calling back into this pane.
      this.removeListeners();

      super.dispose();
   }

   /**
    * Returns if the current baseline equals the baseline last computed by this pane.
    * @return If the current baseline is the computed one.
    */
   private boolean isCurrentBaseline()
   {
      // The editor's baseline may be null, so both sides are checked before equals is called.
      final BaselineEffect currentBaseline = getEditor().getCurrentBaseline();

      // Only true after this pane produced a baseline that the editor still reports as current;
      // restoreOriginalBaseline sets customBaseline to null, which makes this false until the next
      // computation.
      return (currentBaseline != null) && ((this.customBaseline != null) && (this.customBaseline.equals(currentBaseline)));
   }

   /**
    * Updates the button state based on the state of settings and model.
    */
   void updateButtons()
   {
      // The LAST_BASELINE check comes first, so with that type the button offers loading even when
      // the computed baseline is current; the action handler tests the same two conditions, so the
      // label and the press agree. The apply button is also refreshed here from isApplicable on
      // the current baseline.
      if (this.baselineTypeBox.getValue() == BaselineCorrection.SplineType.LAST_BASELINE)
      {
         this.actionButton.setText("Load baseline breakpoints");
      }
      else if (this.isCurrentBaseline())
      {
         // The computed baseline is applied, so the next press restores the original baseline.
         this.actionButton.setText(Strings.baselineTabResetButtonText$);
      }
      else
      {
         this.actionButton.setText(Strings.baselineTabFindBCButtonText$);
      }

      // Disable the apply button if the current baseline can't be applied
      getApplyButton().setDisable(!(isApplicable(getEditor().getCurrentBaseline())));
   }

   /**
    * Builds the controls from the editor's original baseline, which must be non-null because its
    * info is read directly for the type and the settings.
    */
   private void buildLayout()
   {
      // The list cells and the closed box's button cell each need their own SplineTypeCell, so
      // both the popup list and the shown value use the same rendering.
      this.baselineTypeBox.setCellFactory( view -> new SplineTypeCell());
      this.baselineTypeBox.setButtonCell(new SplineTypeCell());

      final BaselineEffect baseline = getEditor().getOriginalBaseline();
      this.baselineTypeBox.setValue(baseline.getInfo().getType());

      // The settings listener is only attached later in bindListeners, so copying the original
      // settings here does not trigger restoreOriginalBaseline and a recompute.
      this.settingsPopup.getSettings().putAll( baseline.getInfo().getSettings());

      // Create the explanatory text shown next to the controls.
      final TextFlow textFlow = HtmlText.toTextFlow(Strings.baselineTabLine1LabelText$ + "\n\n" +
                                                 Strings.baselineTabLine2LabelText$ + "\n\n" +
                                                 Strings.printf(Strings.baselineTabLine3LabelText$,
                                                                OsInfo.isMac() ? Strings.baselineTabLine3OSXKeyText$ :
                                                                                  Strings.baselineTabLine3KeyText$) + "\n\n" +
                                                 Strings.baselineTabLine4LabelText$ + "\n\n" +
                                                 Strings.baselineTabLine5LabelText$);
      // The text wraps at this width.
      textFlow.setPrefWidth(LayoutSpacing.em(30.0));
      // Region.USE_PREF_SIZE pins the text width to its preferred size.
      textFlow.setMaxWidth(Region.USE_PREF_SIZE);
      textFlow.setMinWidth(Region.USE_PREF_SIZE);

      // The settings button is enabled only for types with tunable settings (CMX, Whittaker, BXR)
      // while the popup is hidden. For example LINEAR, or any type while the popup is open, gives
      // true and disables it.
      this.settingsButton.disableProperty().bind( new ObjectBinding()
      {
         {
            // Listing both properties as dependencies makes the binding recompute whenever the
            // popup opens or closes or the type changes.
            super.bind(new Observable[]{ BaselinePane.this.settingsPopup.showingProperty(),
                                         BaselinePane.this.baselineTypeBox.valueProperty() });
         }

         // Computes the disabled flag as a Boolean, so computeValue can return it as the binding's
         // value.
         protected Boolean computeDisabled()
         {
            final BaselineCorrection.SplineType type =  (BaselineCorrection.SplineType) BaselinePane.this.baselineTypeBox.getValue();
            return !(EnumSet.of( BaselineCorrection.SplineType.CMX_SPLINE,
                                 BaselineCorrection.SplineType.WHITTAKER_SPLINE,
                                 BaselineCorrection.SplineType.BXR_SPLINE)
                           .contains(type)) ||
                   BaselinePane.this.settingsPopup.isShowing();
         }

         @Override
         protected Object computeValue()
         {
            return computeDisabled();
         }
      });
      // Lets the settings button size itself to its icon instead of being squeezed by the HBox.
      this.settingsButton.setMinWidth(Region.USE_COMPUTED_SIZE);

      // Build the inner container
      final HBox baselineContainer;
      // Same condition that gave the type box the LAST_BASELINE entry; only then is the CNX load
      // button put in the row.
      if (ApplicationHolder.getInstance().isDeveloperBuild() && (System.getProperty("user.name").compareTo("jdoe") != 0))
      {
         baselineContainer = new HBox( LayoutSpacing.em(0.25), new Node[]{ this.baselineTypeBox,
                                                            this.settingsButton,
                                                            this.loadFileButton});
      }
      else
      {
         baselineContainer = new HBox( LayoutSpacing.em(0.25), new Node[]{ this.baselineTypeBox,
                                                            this.settingsButton});
      }

      // Align the button under the inner container
      final VBox innerLayout = new VBox( LayoutSpacing.em(1.0), new Node[]{ baselineContainer,
                                                             this.actionButton});

      // Right-aligns the action button under the wider drop-down row.
      innerLayout.setAlignment(Pos.BASELINE_RIGHT);
      // Keeps the group from shrinking below what the row and the button need.
      innerLayout.setMinWidth(Region.USE_PREF_SIZE);

      final TitledGroup autoBaselineGroup = new TitledGroup( Strings.baselineTabAutoBaselineGroupTitle$, innerLayout);

      // Padding order is top, right, bottom, left, scaled with the font through em units.
      autoBaselineGroup.setContentPadding(new Insets( LayoutSpacing.em(1.5),
                                                 LayoutSpacing.em(2.5),
                                          LayoutSpacing.em(2.0),
                                                 LayoutSpacing.em(2.5)));


      final StackPane leftPane = new StackPane(textFlow);
      // Both halves grow, so extra width is shared between the text area and the control group.
      HBox.setHgrow(leftPane, Priority.ALWAYS);
      HBox.setHgrow(autoBaselineGroup, Priority.ALWAYS);

      // Left and right margins only; top and bottom stay zero.
      HBox.setMargin( leftPane, new Insets( 0,
                                            LayoutSpacing.em(1.0),
                                            0,
                                            LayoutSpacing.em(1.0)) );
      HBox.setMargin( autoBaselineGroup, new Insets( 0,
                                                     LayoutSpacing.em(2.0),
                                                     0,
                                                     LayoutSpacing.em(1.0)) );

      final HBox layout = new HBox(leftPane, autoBaselineGroup);

      // Centers the two halves when the pane is wider than they need.
      layout.setAlignment(Pos.CENTER);
      // USE_PREF_SIZE keeps the row from stretching vertically.
      layout.setMaxHeight(Region.USE_PREF_SIZE);

      // Hands the finished row to EditorPane as this tab's content.
      setContent(layout);
   }

   private void bindListeners()
   {
      // The context and its processor's profile are read once here, and the same profile object is
      // used by every handler and computation below.
      final AppContext context = getEditor().getContext();
      final ProfileSettings profileSettings = context.getProcessor().getProfile();
      // fromFile with a null path makes LoadBaselineTask open a file chooser.
      this.loadFileButton.setOnAction( event ->
                                       {
                                          context.execute( new LoadBaselineTask( true, null));
                                       });

      // One CSS string styles all three tooltips created in this method.
      final String style = "\n"  +
                           "    -fx-border-width: 5px;\n" +
                           "    -fx-font-size: 14px ;\n" +
                           "    -fx-background-radius: 4;\n" +
                           "    -fx-border-radius: 4;" +
                           "\n";
      // Create the tool tip for this button
      final Tooltip openButtonToolTip = new StyledTooltip("Load baseline from CNX file");
      // Two seconds of hovering before the tip appears.
      openButtonToolTip.setShowDelay(Duration.seconds(2));
      openButtonToolTip.setStyle(style);
      this.loadFileButton.setTooltip(openButtonToolTip);

      // Compute, reset or load the baseline when the action button is pressed
      this.actionButton.setOnAction( event ->
                                     {
                                        // If the computed baseline is already applied, reset to the original baseline,
                                        // unless the button offers loading (see updateButtons)
                                        if ( this.isCurrentBaseline() && this.baselineTypeBox.getValue() != BaselineCorrection.SplineType.LAST_BASELINE)
                                        {
                                           // Reset path: the editor returns to its original
                                           // baseline, customBaseline is cleared and the label
                                           // goes back to the find text.
                                           this.restoreOriginalBaseline();

                                            return;
                                        }

                                        // Holds the deferred spline computation; AutoBaselineTask
                                        // calls it later and casts the result to BaselineEffect.
                                        final Callable calculatedBaseline;
                                        final BaselineCorrection.SplineType splineType = (BaselineCorrection.SplineType) this.baselineTypeBox.getValue();
                                        // RRUFF mode is read at the moment of the press, unlike
                                        // the spline settings, which the callables read when the
                                        // task runs.
                                        final boolean rruffModeEnabled = this.getEditor().getContext().getOptions().isRruffMode();

                                        // Depending on spline type, create the appropriate baseline correction
                                        switch (splineType)
                                        {
                                            case WHITTAKER_SPLINE:
                                            {
                                               // Breakpoints scale with profile size. For example,
                                               // a size of 32768 gives breakpointsPerDensity = 131.072, and a setting
                                               // of 10 gives 1310 breakpoints after the int cast
                                               // truncates. The settings are read when the task
                                               // runs, not when the button is pressed. The setting
                                               // must be an Integer and lambda a Double, or the
                                               // task logs the ClassCastException.
                                               calculatedBaseline = () ->{ final double breakpointsPerDensity = SplineDefaults.BREAKPOINTS_PER_POINT * profileSettings.getSize();
                                                  // The Integer is unboxed and multiplied as a double
                                                  // before the cast truncates, so fractional
                                                  // breakpoints are dropped, not rounded.
                                                  final int numBreakPoints = (int) (((Integer) this.settingsPopup.getSettings().get( "wh_spline.num.bp")) * breakpointsPerDensity);
                                                  // The popup stores lambda as a Double; the slider at
                                                  // the end of LoadBaselineTask shows its base-10
                                                  // logarithm.
                                                  final double lambda = ((Double) this.settingsPopup.getSettings().get( "wh_spline.lambda"));

                                                  return SplineDefaults.whittakerSpline( profileSettings, numBreakPoints, lambda);
                                               };

                                              // AutoBaselineTask shows a progress dialog, locks
                                              // the processor while the callable runs and posts
                                              // the result back through FxThread.runLater.
                                              context.execute(new AutoBaselineTask(calculatedBaseline));

                                              break;
                                            }

                                            case BXR_SPLINE:
                                            {
                                               // Same breakpoint scaling as the Whittaker case,
                                               // read from the bxr_spline keys.
                                               calculatedBaseline = () ->{ final double breakpointsPerDensity = SplineDefaults.BREAKPOINTS_PER_POINT * profileSettings.getSize();
                                                  final int numBreakPoints = (int) (((Integer) this.settingsPopup.getSettings().get( "bxr_spline.num.bp")) * breakpointsPerDensity);
                                                  final double lambda = ((Double) this.settingsPopup.getSettings().get( "bxr_spline.lambda"));

                                                  return SplineDefaults.bxrSpline( profileSettings, numBreakPoints, lambda);
                                               };

                                              context.execute(new AutoBaselineTask(calculatedBaseline));

                                              break;
                                            }

                                            // A linear baseline needs no settings, so it is
                                            // computed right away in this handler instead of in a
                                            // task.
                                            case LINEAR:
                                            {
                                               // Compute a linear baseline.
                                               this.customBaseline = SplineDefaults.linear(profileSettings);

                                               // detect manual reset and make change in model response to that instead
                                               if (getEditor().getOriginalBaseline().equals(this.customBaseline))
                                               {
                                                  // Refreshes the labels for the case where the linear
                                                  // result equals the original baseline; setBaseline
                                                  // below still runs in both cases.
                                                  this.updateButtons();
                                               }
                                               // customBaseline was set first, so once the editor
                                               // reports this baseline as current,
                                               // isCurrentBaseline is true and the next press
                                               // resets.
                                               this.getEditor().setBaseline( this.customBaseline, true);
                                               // Update the status bar
                                               context.getStatusBar().setMessage(Strings.baselineTabLinearStatusText$);

                                              break;
                                            }

                                            case CMX_SPLINE:
                                            {
                                               // CMX uses the breakpoint setting as a plain count
                                               // with no scaling by profile size.
                                               calculatedBaseline = () ->{ final int numBreakPoints = ((Integer) this.settingsPopup.getSettings().get( "spline.num.bp.windows")).intValue();
                                                  // Passes -1 instead of the count only when the
                                                  // feature flag and RRUFF mode are both on; otherwise
                                                  // the setting is passed unchanged.
                                                  return SplineDefaults.cmxSpline( profileSettings,
                                                                           (FeatureFlags.isEnabled() && rruffModeEnabled) ? -1 : numBreakPoints);
                                               };

                                              context.execute( new AutoBaselineTask(calculatedBaseline));

                                              break;
                                            }

                                            case LAST_BASELINE:
                                            {
                                               // Pressing the button with this type loads from a
                                               // CNX file through a chooser, whereas choosing the
                                               // type in the drop-down loads from preferences.
                                               context.execute( new LoadBaselineTask( true, null));

                                               break;
                                            }

                                            default:
                                            {
                                               // The drop-down never offers NONE, so any type not
                                               // handled above ends here.
                                               throw new IllegalStateException();
                                            }
                                        }

                                        // Give project window focus after this action
                                        context.getProjectView().requestFocus();
                                     });

      // Fires when the user picks a type. For LAST_BASELINE the stored breakpoints are loaded when
      // present; for any other type the pane goes back to the original baseline and waits for a
      // press.
      this.baselineTypeBox.setOnAction( event ->
                                        {
                                           // The last baseline is loaded from the breakpoints stored in preferences, if any.
                                           if (this.baselineTypeBox.getValue() == BaselineCorrection.SplineType.LAST_BASELINE)
                                           {
                                              this.updateButtons();

                                              // The breakpoints key is written by the apply
                                              // handler below, so before the first apply there is
                                              // nothing to load and no task starts.
                                              if (!AppPreferences.isUnset("platform.baseline.correction.lastused.breakpoints"))
                                              {
                                                 // fromFile false makes the task rebuild the baseline
                                                 // from the three preference keys.
                                                 context.execute( new LoadBaselineTask( false, null));
                                              }
                                           }
                                           else
                                           {
                                              // Changing to a computable type discards the
                                              // previous result; nothing is computed until the
                                              // action button is pressed.
                                              this.restoreOriginalBaseline();
                                           }
                                        });

      this.settingsButton.setOnAction( event ->
                                       {
                                          // The same button toggles the popup, but the disabled
                                          // binding turns it off while the popup shows, so closing
                                          // usually happens through the popup itself.
                                          if ( this.settingsPopup.isShowing())
                                          {
                                             this.settingsPopup.hide();
                                          }
                                          else
                                          {
                                             // Opens directly under the settings button with no
                                             // offset.
                                             this.settingsPopup.show( this.settingsButton, Side.BOTTOM, 0, 0 );
                                          }
                                       });

      // Create the tool tip for the baseline type drop down
      final Tooltip baselineTypeToolTip = new StyledTooltip( "Baseline type" );
      baselineTypeToolTip.setShowDelay(Duration.seconds(2));
      baselineTypeToolTip.setStyle(style);
      this.baselineTypeBox.setTooltip(baselineTypeToolTip);

      // Create the tool tip for the settings pop up
      final Tooltip settingsToolTip = new StyledTooltip( "Baseline settings" );
      settingsToolTip.setShowDelay(Duration.seconds(2));
      settingsToolTip.setStyle(style);
      this.settingsButton.setTooltip(settingsToolTip);

      // Recompute the baseline whenever a setting is changed.
      this.settingsListener = new MapChangeListener()
      {
         // Restoring first clears customBaseline, so isCurrentBaseline is false and fire()
         // recomputes with the new settings instead of taking the reset path; for example moving
         // the Whittaker lambda slider starts a fresh AutoBaselineTask.
         @Override
         public void onChanged(final Change change) { restoreOriginalBaseline(); actionButton.fire(); }
      };
      // Each map change, including several in a row, restarts the computation.
      this.settingsPopup.getSettings().addListener( this.settingsListener );

      // Disable the settings menu items while the main window is busy.
      final MainWindow mainWindow = getEditor().getContext().getMainWindow();
      // The new busy value is cast to Boolean, so the property must carry a non-null Boolean; all
      // popup items follow the window's busy state.
      this.disableListener = (source, oldVal, newVal) ->
                             this.settingsPopup.getItems().forEach( item -> item.setDisable((Boolean) newVal));

      // Kept in a field so removeListeners can detach the same instance.
      mainWindow.getAnalysis().busyProperty().addListener(this.disableListener);

      // Store the current settings in preferences when the apply button fires.
      this.actionHandler = event ->
                           {
                              // Written only when apply fires, together with the settings and
                              // breakpoints below; LoadBaselineTask with fromFile false reads
                              // these three keys back.
                              AppPreferences.put( "processor.baseline.correction.bctype", ((BaselineCorrection.SplineType) this.baselineTypeBox.getValue()).getKey() );
                              AppPreferences.put("processor.baseline.correction.bcsettings", SplineDefaults.encodeSettings( this.settingsPopup.getSplineSettings()));

                              // The breakpoints come from the editor's current baseline, encoded
                              // against the profile captured when the listeners were bound.
                              AppPreferences.put( "platform.baseline.correction.lastused.breakpoints",
                                            SplineDefaults.encodeBreakpoints( getEditor().getCurrentBaseline(), profileSettings));
                           };
      // Added as an extra handler rather than through setOnAction, so any action the apply button
      // already has is kept.
      getApplyButton().addEventHandler( ActionEvent.ACTION, this.actionHandler);

      // Accept a single CNX file dropped onto this pane
      final FileDropHandler dropHandler = new FileDropHandler( false, FileType.CNX.getExtensions())
      {
         @Override
         protected void onFilesDropped(final List<File> droppedFiles)
         {
            // Converts the dropped files to paths so FileType.CNX can match them.
            final List<Path> files = droppedFiles.stream().map( File::toPath).collect(Collectors.toList());
            // Exactly one CNX file is required; other files next to it are ignored. For example
            // one CNX plus one image loads the CNX, while two CNX files show the message instead.
            if (files.stream().filter( FileType.CNX::matches).count() == 1)
            {
               // findFirst cannot be empty here because the count just checked is one.
               files.stream().filter( FileType.CNX::matches).findFirst()
                             .ifPresent( BaselinePane.this::loadFromFile);
            }
            else
            {
               // The message goes through the context as a task, like the loading tasks.
               context.execute( new MessageTask( context,
                                                       "You can only drag a single CNX file to import a baseline from",
                                                       "Baseline import"));
            }
         }
      };

      if (ApplicationHolder.getInstance().isDeveloperBuild() && (System.getProperty("user.name").compareTo("jdoe") != 0))
      {
         // The handler takes both drag-over and drop, so it decides which drags are accepted and
         // handles the drop.
         this.setOnDragOver( dropHandler );
         this.setOnDragDropped( dropHandler );
      }
   }

   /**
    * Used by reset, by type changes and before each settings-driven recompute; clearing
    * customBaseline is what makes isCurrentBaseline false afterwards.
    */
   private void restoreOriginalBaseline()
   {
      // The original baseline is passed with the same true flag as every other setBaseline call in
      // this class.
      this.getEditor().setBaseline( this.getEditor().getOriginalBaseline(), true);
      this.customBaseline = null;

      // Refreshes the label and the apply button for the restored state.
      updateButtons();
   }

   private void removeListeners()
   {
      this.actionButton.setOnMousePressed(null);
      // Clearing the action handler stops presses from starting tasks after the pane is disposed.
      this.actionButton.setOnAction(null);

      // Needs the same listener instance that was added in bindListeners, so the field must not be
      // replaced in between.
      this.settingsPopup.getSettings().removeListener( this.settingsListener);

      final MainWindow mainWindow = getEditor().getContext().getMainWindow();

      // The window's busy property outlives this pane, so without removal it would keep a
      // reference to the popup items.
      mainWindow.getAnalysis().busyProperty().removeListener(this.disableListener);

      // Removed by instance, matching the addEventHandler call in bindListeners.
      getApplyButton().removeEventHandler( ActionEvent.ACTION, this.actionHandler);
   }

   /**
    * Entry point for the drop handler: a known path skips the file chooser.
    */
   private void loadFromFile(final Path path)
   {
      this.getEditor().getContext().execute( new BaselinePane.LoadBaselineTask( true, path));
   }

   /**
    * Loads a previously used baseline. fromFile true reads the first baseline effect from a CNX
    * file (the given path, or one picked in a chooser when the path is null); false rebuilds it
    * from the type, settings and breakpoints stored in preferences.
    */
   private final class LoadBaselineTask extends CancellableTask
   {
      private final boolean fromFile;
      private final Path file;

      private LoadBaselineTask(final boolean fromFile, Path file)
      {
         super( false, false);

         this.fromFile = fromFile;
         this.file = file;
      }

      @Override
      public void run()
      {
         // The superclass run comes first, before any work of this task.
         super.run();

         final AppContext context = BaselinePane.this.getEditor().getContext();
         final ProfileSettings profile = context.getProcessor().getProfile();

         // Starts as ProgressDialog.NONE so the close in finally has a dialog object to call even
         // when no dialog was shown.
         ProgressDialog loadingDialog =  ProgressDialog.NONE;

         try
         {
            String encodedBaselineBreakpoints = null;
            // Stays null on the file path when the file holds no baseline effect, which leads to
            // the missing-baseline warning below.
            BaselineCorrection.Settings baselineInfo = null;

            if (this.fromFile)
            {
               Path bcFile = this.file;

               // A null path means the task came from the load button or the action button, not
               // from a drop.
               if (this.file == null)
               {
                  // Create the file dialog and configure.
                  final FileFilter fileFilter = new FileFilter(context.getFileChooserSettings());

                  fileFilter.setTitle("Select a cnx file with a Previous baseline");
                  fileFilter.getExtensionFilters().add(FileFilter.CNX);
                  fileFilter.setSelectedFilter(FileFilter.CNX);

                  // Returns null when the user closes the chooser without picking a file.
                  bcFile = fileFilter.showOpenDialog( context.getMainWindow());
               }
               if (bcFile != null)
               {
                  loadingDialog = ProgressDialog.show("Loading baseline ...", context.getMainWindow());
                  // Create and load the profile settings object and extract out the first baseline setting found, if any
                  final ProfileSettings bcProfileSettings = new ProfileSettings(CnxFiles.read(bcFile).getSettings());

                  // The effect chain is read only after this load, since the filter below walks
                  // it.
                  bcProfileSettings.load(false, true);

                  // Takes the first BaselineEffect in the chain; later baseline effects in the
                  // same file are ignored.
                  final Effect activeBaseline = bcProfileSettings.getEffectChain()
                                                                      .effects()
                                                                      .filter( baseline -> baseline instanceof BaselineEffect)
                                                                      .findFirst()
                                                                      .orElse(null);

                  loadingDialog.close();

                  // Get the baseline effect settings, if any and select its type
                  if (activeBaseline != null)
                  {
                     final BaselineEffect bcBaseline = (BaselineEffect) activeBaseline;
                     baselineInfo = bcBaseline.getInfo();
                     final BaselineCorrection.SplineType baselineType = baselineInfo.getType();


                     // The type box change is posted through FxThread.runLater rather than made
                     // directly from the task.
                     FxThread.runLater( () -> BaselinePane.this.baselineTypeBox.setValue(baselineType));

                     // Capture the breakpoints set in the baseline model as a formatted string
                     encodedBaselineBreakpoints = SplineDefaults.encodeBreakpoints(bcBaseline, bcProfileSettings );

                  }
               }
               else
               {
                  // Marking the task cancelled suppresses the missing-baseline warning, since the
                  // user chose no file.
                  setCancelled(true);
               }
            }
            else
            {
               // Preferences path, used when LAST_BASELINE is picked in the drop-down.
               Log.info("Using breakpoints stored in Preferences");

               final BaselineCorrection.SplineType baselineType = BaselineCorrection.SplineType.parse(AppPreferences.getString("processor.baseline.correction.bctype"));

               FxThread.runLater( () -> BaselinePane.this.baselineTypeBox.setValue(baselineType));

               // Parsing needs the type, since the stored settings string is interpreted for that
               // spline type.
               final Map baselineSettings = SplineDefaults.parseSettings(baselineType, AppPreferences.getString("processor.baseline.correction.bcsettings"));

               // May be null if only the type and settings keys were written; then neither branch
               // below runs and nothing is shown.
               encodedBaselineBreakpoints = AppPreferences.getString("platform.baseline.correction.lastused.breakpoints");

               // Rebuilt here so the loaded baseline carries the stored type and settings together
               // with the breakpoints.
               baselineInfo = new BaselineCorrection.Settings(baselineType, baselineSettings);
            }

            final BaselineEffect baseline;

            // Apply the breakpoints if any were found.
            if (encodedBaselineBreakpoints != null)
            {
               // Reached with breakpoints from the file's first baseline effect or from
               // preferences; a null value means no baseline was found, the chooser was cancelled,
               // or preferences held none.
               Log.info(Timing.stamp("Calling baselineWithGivenBP"));
               // Apply a baseline model based on the settings .
               baseline = SplineDefaults.fromBreakpoints(profile, encodedBaselineBreakpoints, baselineInfo);

               // If an invalid set of breakpoints, because this profile doesn't fit the previous profile, show a warning and don't set
               if (baseline == null)
               {
                  // fromBreakpoints returns null when the stored breakpoints do not fit this
                  // profile; the editor's baseline is left unchanged.
                  Dialogs.showWarning( context.getMainWindow(),
                                              "The previous baseline correction breakpoints just loaded\n" +
                                              "cannot be applied to this spectrum. They were most likely\n" +
                                              "created for a spectrum with a much different ppm range.",
                                              "Incompatible Previous Baseline", true );
               }
               else
               {
                  Log.info(Timing.stamp(" Setting new baseline in model"));

                  // Logs the applied type and its encoded settings.
                  Log.info(baseline.getInfo().getType().toString());
                  Log.info(SplineDefaults.encodeSettings(baseline.getInfo().getSettings()));
                  // Set the baseline in the model
                  BaselinePane.this.getEditor().setBaseline(baseline, true);
                  // Update status bar
                  context.getStatusBar().setMessage("Loaded and applied previous breakpoints");
                  // Adjust the settings in the settings screen according to the settings stored
                  switch(baselineInfo.getType())
                  {
                     // CMX, linear and last-baseline settings have no lambda slider, so nothing is
                     // adjusted for them.
                     case CMX_SPLINE :
                     {
                        break;
                     }
                     case WHITTAKER_SPLINE :
                     {
                        // The cast needs a Double in the map. The slider works on a log scale, so
                        // a stored lambda of 100000 sets the slider to 5.
                        final double lambda = (double) baselineInfo.getSettings().get("wh_spline.lambda");
                        FxThread.runLater( () -> BaselinePane.this.settingsPopup.getWhittakerLambdaSlider().setValue(Math.log10(lambda)));
                        break;
                     }
                     case BXR_SPLINE :
                     {
                        final double lambda = (double) baselineInfo.getSettings().get("bxr_spline.lambda");
                        // Same log-scale mapping for the BXR slider, read from the bxr_spline key.
                        FxThread.runLater( () -> BaselinePane.this.settingsPopup.getBxrLambdaSlider().setValue(Math.log10(lambda)));
                        break;
                     }
                     case LINEAR :
                     {
                        break;
                     }
                     case LAST_BASELINE :
                     {
                        break;
                     }
                     default :
                     {
                        break;
                     }
                  }
               }
            }
            else if (this.fromFile)
            {
               // We were loading from a file, but didn't find a baseline in it, so warn user there was no baseline data.
               if (!(this.isCancelled()))
               {
                  // Shown only for a real file with no baseline effect; a cancelled chooser sets
                  // the cancelled flag and stays silent.
                  Dialogs.showWarning( context.getMainWindow(),
                                              "The chosen file does not have any previous Baseline Correction\n" +
                                              "effects that can be used.",
                                              "No Baseline Correction Found", true);
               }
            }
         }
         catch (final Throwable anyThrowable)
         {
            // Any failure, including an unreadable file, is logged and shown.
            Log.error(anyThrowable);
            // Errors such as an unreadable CNX file or a wrong-typed setting end here; the warning
            // shows the exception's message.
            Dialogs.showWarning( context.getMainWindow(), "The baseline could not be loaded:\n" + anyThrowable.getMessage(),
                                        "Baseline Not Loaded", false);
         }
         finally
         {
            // Runs on every path, so a dialog opened before an exception does not stay on screen.
            loadingDialog.close();
         }
      }
   }

   /**
    * Runs one spline computation while the processor is locked and hands the result back to the
    * pane through FxThread.runLater.
    */
   private final class AutoBaselineTask extends CancellableTask
   {
      /**
       * Returns the computed baseline as an Object; run casts it to BaselineEffect.
       */
      private final Callable computation;

      private AutoBaselineTask(final Callable computationTask)
      {
         super( false, false);

         this.computation = computationTask;
      }

      @Override
      public void run()
      {
         // The superclass run comes first, before any work of this task.
         super.run();

         final AppContext  context = BaselinePane.this.getEditor().getContext();

         // Nothing to correct without a spectrum.
         if (context.getProcessor().getProfile() == null)
         {
            // Without a profile the task only logs; no dialog appears and the processor is not
            // locked.
            Log.info("ERROR: no spectrum available to BC!");
         }
         else
         {
            // Starts as ProgressDialog.NONE so finally can close it even if locking throws before
            // the dialog is shown.
            ProgressDialog baselineDialog =  ProgressDialog.NONE;

            try
            {
               // Lock the processor while the baseline is computed.
               context.getProcessor().lock(getClass().getName());

               baselineDialog = ProgressDialog.show( Strings.baselineTabAutoDelayDialogText$, context.getMainWindow());

               // The callable reads the spline settings here, at run time; a missing or
               // wrong-typed setting throws and reaches the catch below.
               final BaselineEffect baseline = (BaselineEffect) this.computation.call();

               // Post change to UI thread
               FxThread.runLater( () ->
                       {
                          // Remember the computed baseline
                          BaselinePane.this.customBaseline = baseline;

                          // detect manual reset and make change in model response to that instead
                          if (BaselinePane.this.getEditor().getOriginalBaseline().equals(BaselinePane.this.customBaseline))
                          {
                             // A result equal to the original baseline is not set again; only the
                             // labels and the apply button are refreshed.
                             BaselinePane.this.updateButtons();
                          }
                          else
                          {
                             // Hands the new baseline to the editor; isCurrentBaseline then turns
                             // the button into a reset button once the editor reports it.
                             BaselinePane.this.getEditor().setBaseline( BaselinePane.this.customBaseline, true);
                          }
                          // The status message is only set for a non-null result.
                          if (baseline != null)
                          {
                             // Update status bar to indicate that this spline baseline is being used
                             context.getStatusBar().setMessage(Strings.baselineTabSplineStatusText$);
                          }
                       });
            }
            catch (final Throwable error)
            {
               // Failures are only logged here, with no warning dialog, unlike LoadBaselineTask.
               Log.error("unexpected error in auto baseline:", error);
            }
            finally
            {
               // Release the processor lock.
               context.getProcessor().unlock(getClass().getName());

               // The progress dialog closes after the processor lock is released, whether or not
               // the computation succeeded.
               baselineDialog.close();
            }
         }
      }
   }
}
