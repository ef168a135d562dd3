/*
 * Builds the screens of the chart frame and shows whichever one the chart-frame UI model currently
 * exposes. createAndRender makes a view that registers itself with the model and renders the
 * current screen at once. screenChanged sends the screen back through the visitor, which either
 * opens the add/edit chart dialog or hands off to the chart navigation view. The dialog lays out
 * the common fields plus any type-specific config widgets from the chart view factory. It pushes
 * every widget edit into the dialog model and recomputes whether Save is enabled after each one;
 * saving and cancelling both go through the dialog model.
 */
package com.raltelin.up.ua.common.chart;

import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.UaMenuActionList;
import com.raltelin.up.ua.common.chart.mdd.ui.PublishDefaultSettingsMessage;
import com.raltelin.up.ua.common.chart.mdd.ui.view.MddChartNavView;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.widget.UaWidgetFrameUtils;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.DataChangeListener;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.parser.WidgetAdapter;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.util.j2me.J2meArrayUtils;

/**
 * Serves as the model's view, called back through screenChanged, and as the screen visitor; each
 * visit method renders one kind of screen.
 */
public final class UaChartFrameView implements
  UaChartFrameUiModel.View, UaChartFrameUiModel.ScreenUiModelVisitor
{
    /**
     * Services the hosting application supplies: frame creation and display, the widget toolkit,
     * synchronous user operations, and the yes/no prompts inherited from the confirmation context.
     */
    public interface ControlsFromApp
      extends Action.ConfirmationContext
    {

        public abstract UaUiPlatformFrame.Factory getFrameFactory();
        public abstract void showAlert(String message);
        public abstract void executeUserSyncOp(Action op, final String taskDescription);
        public abstract Toolkit getWidgetToolkit();
        public abstract void showFrame(UaUiPlatformFrame frame);
        public abstract void handleGraphicNavDone(boolean canRepublish);
        public abstract boolean getCanRepublish();
        public abstract Action getPublishSettingsActionIfAdmin(
                PublishDefaultSettingsMessage publishSettingsMessage,
                WidgetAdapter owner);
    };

    /**
     * Implemented by the dialog and passed as the last argument of createConfigView, so
     * type-specific config widgets can ask for Save enablement to be recomputed.
     */
    public interface ConfigChangeListener {
        public abstract void configChanged();
    };
        
    /**
     * The new instance is not kept here; its only outward link is the setView call made in the
     * constructor.
     */
    public static void createAndRender(final ControlsFromApp controlsFromApp,
      final UaChartFrameUiModel uiModel,
      final UaChartViewFactory chartViewFactory,
      final boolean supports3dGraphics)
    {
        new UaChartFrameView(controlsFromApp, uiModel, chartViewFactory,
                supports3dGraphics);
    }

    /**
     * Public so the same wording can be used outside this view; it labels the primary-view
     * checkbox in the dialog.
     */
    public static final String PRIMARY_VIEW_CHECKBOX_LABEL =
            "Charts, rather than table, are the primary view for this data.";

    /**
     * Always the first drill-down option, which shifts every model drill-down index up by one in
     * the combo box.
     */
    private static final String OPTION_LABEL_NONE = "None";
    
    private final Toolkit.Utils toolkitUtils;
    private final ControlsFromApp controlsFromApp;
    private final UaChartFrameUiModel uiModel;
    private final UaChartViewFactory chartViewFactory;
    private final boolean supports3dGraphics;

    private UaChartFrameView(final ControlsFromApp controlsFromApp,
      final UaChartFrameUiModel uiModel,
      final UaChartViewFactory chartViewFactory,
      final boolean supports3dGraphics)
    {
        // The three references are required; supports3dGraphics is a primitive and needs no check.
        if (controlsFromApp==null||uiModel==null||chartViewFactory==null) {
            throw new IllegalArgumentException();
        }
        final Toolkit toolkit = controlsFromApp.getWidgetToolkit();
        toolkitUtils = new Toolkit.Utils(toolkit);

        this.controlsFromApp = controlsFromApp;
        this.uiModel = uiModel;
        this.chartViewFactory = chartViewFactory;
        this.supports3dGraphics = supports3dGraphics;

        // Fields are all assigned before the view is registered, so a callback from the model
        // already sees a fully set view; the screen is then rendered once for the current state.
        uiModel.setView(this);

        screenChanged();
    }
    
    /**
     * Called from the constructor and by the model; when the model has no screen, nothing is
     * rendered.
     */
    public void screenChanged()
    {
        final UaChartFrameUiModel.Screen screenUiModel =
          uiModel.getScreenUiModelIfAny();
        if (screenUiModel!=null) {
            screenUiModel.accept(this);
        }
    }

    /**
     * The dialog constructor registers itself with the dialog model before its frame is shown.
     */
    public void visit(UaChartFrameUiModel.AddOrEditChartScreen dialogUiModel)
    {
        final AddOrEditChartDialog dialog =
            new AddOrEditChartDialog(dialogUiModel);
        controlsFromApp.showFrame(dialog.getFrameWidget());
    }

    /**
     * The theme may be absent, as getThemeIfSet suggests; it is passed through unchanged to the
     * navigation view.
     */
    public void visit(UaChartFrameUiModel.ChartNavScreen graphicNavScreenUiModel)
    {
        final UaTheme theme =
           controlsFromApp.getWidgetToolkit().getThemeIfSet();
        final UaChartNavUiModel uiModel =
          graphicNavScreenUiModel.getChartNavUiModel();
        final MddChartNavView mddChartNavView =
            new MddChartNavView(uiModel, theme, supports3dGraphics, controlsFromApp);
        mddChartNavView.showChartFrame();
    }

    /**
     * The add or edit chart form, holding one widget per editable property of the dialog model.
     */
    final class AddOrEditChartDialog
      implements UaChartFrameUiModel.AddOrEditChartScreenView, ConfigChangeListener
    {
        private final UaChartFrameUiModel.AddOrEditChartScreen dialogUiModel;

        private final Action closeAction;
        private final Action saveAction;

        /**
         * Its container is rooterContainer, which holds the rebuildable form container and the
         * Save button row.
         */
        private final UaUiPlatformFrame frameWidget;


        private final Toolkit.Container rooterContainer;

        /**
         * Holds only the form fields; it is cleared and refilled when the chart type changes.
         */
        private final Toolkit.Container rootContainer;

        private final Toolkit.Text chartNameTextField;
        private final Toolkit.Enum chartTypeComboBox;
        private final Toolkit.Checkbox isPrimaryViewOfIxnCheckBox;
        // only one of the next two fields is non-null, and it depends on the
        // situation
        private final Toolkit.Checkbox isPrimaryChartCheckBoxIfAny;
        private final Toolkit.Text isPrimaryChartLabelIfAny;

        private final Toolkit.Enum drillDownChartComboBox;
        private final Toolkit.Button saveButtonWidget;



        private AddOrEditChartDialog(final UaChartFrameUiModel.AddOrEditChartScreen dialogUiModel)
        {
            if (dialogUiModel==null) {
                throw new IllegalArgumentException();
            }
            this.dialogUiModel = dialogUiModel;

            // Menu Cancel discards edits by cancelling the dialog model, with no confirmation.
            closeAction = new AbstractUpUaAction("Cancel") {
                public void execute()
                {
                    dialogUiModel.cancel();
                }
            };
            // Menu Save runs the model save inside executeUserSyncOp, labelled "Saving Chart",
            // rather than directly on the menu callback.
            saveAction = new AbstractUpUaAction("Save Chart") {
                public void execute()
                {
                    controlsFromApp.executeUserSyncOp(
                       new AbstractUpUaAction("") {
                           public void execute()
                           {
                               dialogUiModel.save();
                           }
                       }, "Saving Chart");
                }
            };

            // Closing the frame counts as Cancel, with no prompt to save.
            final Toolkit.FrameCloseHandler frameCloseHandler =
              new Toolkit.FrameCloseHandler() {
                  public void closeFrame() {
                      dialogUiModel.cancel();
                  }
            };
            final NativeActionCallback actionProvider =
              new NativeActionCallback() {
                  public boolean getHasActions()
                  {
                      return true;
                  }
                  public void addActionsToList
                    (UaMenuActionList actionList,
                     final Toolkit.Widget descendantWithFocus)
                  {
                      // Save is offered in the menu only while the model reports no error message
                      // at the moment the list is built; Cancel is always offered.
                      if (dialogUiModel.computeErrorMessage()==null) {
                          actionList.add(saveAction);
                      }
                      actionList.add(closeAction);
                  }
                  // Unchanged dialogs close at once. Changed but invalid ones ask whether to
                  // abandon, and cancel only on yes. Changed valid ones ask whether to save and
                  // cancel after either answer, saving first on yes. Returning true marks the
                  // gesture as handled in every branch.
                  public boolean handleBackGesture() {
                      if (!dialogUiModel.isChanged()) {
                          dialogUiModel.cancel();
                      }
                      else {
                          if (dialogUiModel.computeErrorMessage()!=null) {
                              controlsFromApp.askYesNoQuestion
                                ("The configuration is invalid, and cannot be saved. " +
                                 "Abandon changes?",
                                 new Action.ConfirmationContext.
                                 AnswerReceiver()
                                 {
                                     public void receiveAnswer(boolean isYes)
                                     {
                                         if (isYes) {
                                             dialogUiModel.cancel();
                                         }
                                     }
                                 });
                          }
                          else {
                              controlsFromApp.askYesNoQuestion("Do you want to save?",
                                new Action.ConfirmationContext.AnswerReceiver() {
                                    public void receiveAnswer
                                      (boolean respondedYes)
                                    {
                                        if (respondedYes) {
                                            dialogUiModel.save();
                                        }
                                        dialogUiModel.cancel();
                                    }
                                });
                          }
                      }
                      return true;
                  }
                  // No default action; returning false leaves the default gesture unhandled.
                  public boolean executeDefaultAction()
                  {
                      return false;
                  }
              };
            // The title follows the model's add flag: "Create Chart" when adding, "Edit Chart"
            // when editing.
            frameWidget = UaWidgetFrameUtils.createFrame
              (dialogUiModel.getIsAdd() ? "Create Chart" : "Edit Chart",
               actionProvider,
               frameCloseHandler,
               controlsFromApp.getFrameFactory(),
               controlsFromApp.getWidgetToolkit());

            
            rooterContainer = frameWidget.getContainer();

            // No title and no actions; only the vertical layout is given for the form container.
            final Toolkit.DefaultContainerSpec rootContainerSpec =
              new Toolkit.DefaultContainerSpec
                (null//title
                 ,null//actions
                 ,toolkitUtils.createVerticalLayout(false, true, false));
            rootContainer =
               toolkitUtils.getToolkit().createContainer(rootContainerSpec);
            rooterContainer.addWidget(rootContainer);


            chartNameTextField = toolkitUtils.createString
              ("Chart Name",//label
               true,//isShown
               false,//labelsManagedSeparately
               dialogUiModel.getChartName(),
               true,//isEditable
               false,//isReplace
               256);
            // Each text edit is copied into the model and Save enablement is recomputed.
            chartNameTextField.setDataChangedListener
              (new DataChangeListener() {
                  public void dataChanged() {
                      chartNameChanged();
                  }
            });
            
            // The initial selection and the option names both come from the model, so combo
            // indexes equal model chart-type indexes.
            chartTypeComboBox = toolkitUtils.createEnum
              ("Chart Type",//optionListLabel,
               true,//isShown
               dialogUiModel.getChartTypeIndex(),//selectedOptionIndexIfAny
               dialogUiModel.getChartTypeNames());

            chartTypeComboBox.setDataChangedListener(new DataChangeListener() {
                public void dataChanged()
                {
                    chartTypeChanged();
                }
            });

            isPrimaryViewOfIxnCheckBox = toolkitUtils.createCheckBox
              (PRIMARY_VIEW_CHECKBOX_LABEL,//checkboxLabel,
               true,//isShown,
               dialogUiModel.getIsPrimaryViewOfIxn());//isChecked
            // Shown only when the chart is primary and the frame model allows a chart to be the
            // primary view.
            isPrimaryViewOfIxnCheckBox.setIsVisible
              (dialogUiModel.getIsPrimaryChart()&&
               uiModel.getChartCanBePrimaryView());

            // When the primary flag is editable, it gets a checkbox; otherwise a fixed text label
            // is shown instead, and exactly one of the two fields is set.
            if (dialogUiModel.getCanEditIsPrimaryChart()) {
                isPrimaryChartCheckBoxIfAny = toolkitUtils.createCheckBox
                  ("Main chart for this data.",//checkboxLabel,
                   true,//isShown,
                   dialogUiModel.getIsPrimaryChart());//isChecked
                isPrimaryChartCheckBoxIfAny.setDataChangedListener
                  (new DataChangeListener() {
                      public void dataChanged() {
                          isPrimaryChartChanged();
                      }
                });
                isPrimaryChartLabelIfAny = null;
            }
            else {
                isPrimaryChartCheckBoxIfAny = null;
                isPrimaryChartLabelIfAny = toolkitUtils.createString
                  (null,//label
                   false,//isShown
                   false,//labelsManagedSeparately
                   "This is the primary chart for this data.",
                   true,//isEditable
                   false,//isReplace
                   256);
                // Overrides the visibility set above: without the editable checkbox, the
                // primary-chart term is dropped and only the frame-level condition decides.
                isPrimaryViewOfIxnCheckBox.setIsVisible
                  (uiModel.getChartCanBePrimaryView());
            }
            // Attached after the branch so the primary-view checkbox reports changes in both
            // cases.
            isPrimaryViewOfIxnCheckBox.setDataChangedListener
              (new DataChangeListener() {
                  public void dataChanged() {
                      isPrimaryViewOfIxnChanged();
                  }
            });

            // The +1 maps model indexes to options: model -1 (none) selects option 0 "None", and
            // model index 2 selects option 3.
            drillDownChartComboBox = toolkitUtils.createEnum
              ("Drill-down Chart",//label,
               true, //isShown,
               dialogUiModel.getDrillDownChartIndexIfAny()+1,//selectedOptionIndexIfAny
               getDrillDownChartOptions());
            drillDownChartComboBox.setDataChangedListener(new DataChangeListener() {
                public void dataChanged()
                {
                    drillDownChartChanged();
                }
            });

            // The form's Save button saves when the model is valid; when it is not, it cancels, so
            // the edits are dropped.
            saveButtonWidget = toolkitUtils.createButton
              ("Save",//buttonLabel
               new AbstractUpUaAction("Save") {
                   public void execute()
                   {
                       if (dialogUiModel.computeErrorMessage() == null) {
                           dialogUiModel.save();
                       }
                       else {
                           dialogUiModel.cancel();
                       }
                   }
            });

            // Common widgets go in first, then type-specific ones, the same order chartTypeChanged
            // uses when it rebuilds the form.
            addConfigWidgets();
            
            UaChartConfigScreenUiModel configUiModel =
               dialogUiModel.getChartTypeSpecificConfigUiModel();
            
            // A chart type with no config model shows only the common widgets.
            if (configUiModel!=null) {
                chartViewFactory.createConfigView(configUiModel,
                  controlsFromApp, toolkitUtils, rootContainer, this);
            }

            // The button row is added to rooterContainer, not rootContainer, so clearing the form
            // on a type change leaves the Save button in place.
            final Toolkit.DefaultContainerSpec containerSpec =
              new Toolkit.DefaultContainerSpec
                (null,//title
                 NativeActionCallback.FixedActionProvider.NO_ACTIONS,
                 toolkitUtils.createHorizontalLayout(true));
            Toolkit.Container horizontalContainer =
              toolkitUtils.getToolkit().createContainer(containerSpec);
            horizontalContainer.addWidget(saveButtonWidget);
            rooterContainer.addWidget(horizontalContainer);
            
            
            // Registered last, so any call from the model reaches a dialog whose widgets all
            // exist.
            dialogUiModel.setDialogView(this);
        }

        public UaUiPlatformFrame getFrameWidget()
        {
            return frameWidget;
        }

        /**
         * The model is updated before its config model is read, so the config widgets built below
         * belong to the newly selected type.
         */
        public void chartTypeChanged()
        {
            final int selectedChartTypeIndex =
               chartTypeComboBox.getSelectedOptionIndexIfAny();
            dialogUiModel.setChartTypeIndex(selectedChartTypeIndex);
            UaChartConfigScreenUiModel configUiModel =
                dialogUiModel.getChartTypeSpecificConfigUiModel();

            // Switching the type rebuilds the whole form: the common widgets first, then the
            // type-specific ones when the new type has a config model.
            rootContainer.clear();
            addConfigWidgets();
            if (configUiModel!=null) {
                chartViewFactory.createConfigView(configUiModel,
                  controlsFromApp, toolkitUtils, rootContainer, this);
            }
            // A type change may make the configuration valid or invalid, so Save enablement is
            // recomputed.
            configChanged();
        }
        /**
         * An unchanged dialog keeps Save enabled even if the model reports an error; a changed one
         * enables Save only while computeErrorMessage returns null.
         */
        public void configChanged() {
            final boolean saveEnabled;
            if (!dialogUiModel.isChanged()) {
                saveEnabled = true;
            }
            else {
                saveEnabled = dialogUiModel.computeErrorMessage()==null;
            }
            saveButtonWidget.setEnablement(saveEnabled);
        }
        /**
         * Re-adds the same widget instances each time, so their current values survive a rebuild;
         * exactly one of the primary checkbox and the primary label is added.
         */
        private void addConfigWidgets() {
            rootContainer.addWidget(chartNameTextField);
            rootContainer.addWidget(chartTypeComboBox);
            if (isPrimaryChartCheckBoxIfAny!=null) {
                rootContainer.addWidget(isPrimaryChartCheckBoxIfAny);
            }
            else {
                rootContainer.addWidget(isPrimaryChartLabelIfAny);
            }
            rootContainer.addWidget(isPrimaryViewOfIxnCheckBox);
            rootContainer.addWidget(drillDownChartComboBox);
        }

        private void chartNameChanged()
        {
            dialogUiModel.setChartName(chartNameTextField.getText());
            configChanged();
        }

        private void isPrimaryChartChanged()
        {
            // Only the editable checkbox can fire this; the guard covers the label-only layout.
            if (isPrimaryChartCheckBoxIfAny!=null) {
                final boolean newIsPrimaryChart =
                 isPrimaryChartCheckBoxIfAny.getIsChecked();
                // Visibility of the primary-view checkbox follows the new value: unchecking the
                // primary chart hides it.
                isPrimaryViewOfIxnCheckBox.setIsVisible
                  (newIsPrimaryChart&&uiModel.getChartCanBePrimaryView());
                dialogUiModel.setIsPrimaryChart(newIsPrimaryChart);
                configChanged();
            }
        }
        private void isPrimaryViewOfIxnChanged()
        {
            final boolean isPrimaryViewOfIxn =
               isPrimaryViewOfIxnCheckBox.getIsChecked();
            dialogUiModel.setIsPrimaryViewOfIxn(isPrimaryViewOfIxn);
            configChanged();
        }
        /**
         * Converts back from combo to model indexes: option 0 "None" gives -1, option 3 gives 2,
         * and a negative result meaning no selection also gives -1.
         */
        private void drillDownChartChanged()
        {
            final int drillDownChartIndexIfAny =
               drillDownChartComboBox.getSelectedOptionIndexIfAny();
            dialogUiModel.setDrillDownChartIndexIfAny
              (drillDownChartIndexIfAny>=0?(drillDownChartIndexIfAny-1):-1);
            configChanged();
        }
        /**
         * Prepending "None" makes option k+1 stand for the model's drill-down chart k, matching
         * the +1 shift used when the combo box is created.
         */
        private String[] getDrillDownChartOptions()
        {
            return J2meArrayUtils.prependString
              (OPTION_LABEL_NONE, dialogUiModel.getDrillDownChartNames());
        }
    }
}
