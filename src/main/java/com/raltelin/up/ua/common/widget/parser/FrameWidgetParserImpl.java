/*
 * Builds a tree of widget adapters from a parsed UI XML document that describes one frame.
 * buildFrame asks the FrameFactory for a native frame and wraps it in a FrameWidgetAdapter, which
 * it keeps in a field. It then walks the form's child elements through createChildren and
 * createWidgetForNoCatch, which dispatch on each element's name index, create native widgets
 * through the Toolkit and wrap them in adapters that all share that frame adapter. Group boxes and
 * choices recurse into their children, and tables and MDD elements get table models themed by
 * nesting depth. Date and table creation check the server revision for time zone support. Once the
 * tree exists, frame action buttons may be appended, and a visitor builds the frame's widget hash.
 */
package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.action.IxnFrameUpUaAction;
import com.raltelin.up.ua.common.app.RowDetailsUiModel;
import com.raltelin.up.ua.common.app.UaUiPlatform;
import com.raltelin.up.ua.common.app.session.UaAdminAccountPriv;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.interaction.data.FieldPathParams;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaMediaInfoUtils;
import com.raltelin.up.ua.common.rd.RdAvailableTableContent;
import com.raltelin.up.ua.common.rd.RdJoinRelData;
import com.raltelin.up.ua.common.rd.RdTableConfig;
import com.raltelin.up.ua.common.rd.RdTableConfigSpec;
import com.raltelin.up.ua.common.rd.RdTableContent;
import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.hl.layout.HorizontalLayout;
import com.raltelin.up.ua.common.widget.parser.param.ButtonWidgetCreationParams;
import com.raltelin.up.ua.common.widget.parser.param.CheckboxWidgetCreationContext;
import com.raltelin.up.ua.common.widget.parser.param.ChoiceWidgetCreationParams;
import com.raltelin.up.ua.common.widget.parser.param.ContainerWidgetCreationParams;
import com.raltelin.up.ua.common.widget.parser.param.CreationContext;
import com.raltelin.up.ua.common.widget.parser.param.DateWidgetCreationParams;
import com.raltelin.up.ua.common.widget.parser.param.EnumWidgetCreationParams;
import com.raltelin.up.ua.common.widget.parser.param.FrameWidgetCreationParams;
import com.raltelin.up.ua.common.widget.parser.param.ImageWidgetCreationContext;
import com.raltelin.up.ua.common.widget.parser.param.IntWidgetCreationParams;
import com.raltelin.up.ua.common.widget.parser.param.MddCreationParams;
import com.raltelin.up.ua.common.widget.parser.param.StringWidgetCreationParams;
import com.raltelin.up.ua.common.widget.parser.param.TableWidgetCreationParams;
import com.raltelin.up.ua.common.widget.parser.param.TabularWidgetCreationParams;
import com.raltelin.up.ua.common.widget.table.FvmAvailableTableContent;
import com.raltelin.up.ua.common.widget.table.TableWidgetAdapter;
import com.raltelin.up.ua.common.widget.table.TabularWidgetAdapter;
import com.raltelin.up.ua.common.widget.table.UaTableModel;
import com.raltelin.up.ua.common.widget.table.UaTableModelImpl;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.ua.common.widget.visitor.WidgetMapBuilderVisitor;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.up.uit.api.SpecialIoTypeModel;
import com.raltelin.up.uit.api.UiFieldFormatSpec;
import com.raltelin.up.uit.api.UiFieldFormatSpecImpl;

public final class FrameWidgetParserImpl {

    /**
     * Server revisions at or above this value make getTimestampIncludesTimeZone return true; for
     * example, revision 7467 gives true and revision 7466 gives false.
     */
    private static final int MIN_SERVER_REVISION__TIMEZONE_SUPPORT = 7467;

    /**
     * Supplies the native frame for buildFrame, which passes the frame container's creation params
     * and uses their label as the view title.
     */
    public interface FrameFactory {
        public UaUiPlatformFrame createFrame(Toolkit.ContainerWidgetSpec frameContainerParams, String viewTitle);
    }

    private final FrameFactory frameFactory;
    private final Action.IxnContext actionContext;
    private final Toolkit.Utils toolkitUtils;
    private final Toolkit toolkit;
    private final UaTheme uiTheme;
    /**
     * Assigned by buildFrame before any child widget is created, because every adapter built
     * during that call receives this value as its owning frame; a later buildFrame call on the
     * same instance replaces it.
     */
    private FrameWidgetAdapter frameAdapter;
    private final UaAdminAccountPriv adminAccountPriv;
    private final RdDimNamespace.WithJoinRelFactory dsDimStateWithJoinRelFactory;

    /**
     * All five arguments are required, and a null in any of them throws IllegalArgumentException
     * before any field is set; the toolkit, the theme and the toolkit utilities all come from the
     * UI factory's widget toolkit.
     */
    public FrameWidgetParserImpl(UaUiPlatform.UiFactory uiFactory, UaAdminAccountPriv adminAccountPriv,
            FrameFactory container, Action.IxnContext actionContext,
            RdDimNamespace.WithJoinRelFactory dsDimStateWithJoinRelFactory) {
        if (container == null ||
                uiFactory == null ||
                adminAccountPriv == null ||
                actionContext == null ||
                dsDimStateWithJoinRelFactory == null) {
            throw new IllegalArgumentException();
        }
        this.frameFactory = container;
        this.toolkit = uiFactory.getWidgetToolkit();
        // Read once here and handed to every FrameWidgetCreationParams; table and button creation
        // read the toolkit's theme again instead of using this field.
        this.uiTheme = uiFactory.getWidgetToolkit().getThemeIfSet();
        this.adminAccountPriv = adminAccountPriv;
        this.actionContext = actionContext;
        this.dsDimStateWithJoinRelFactory = dsDimStateWithJoinRelFactory;
        this.toolkitUtils = new Toolkit.Utils(toolkit);
    }

    /**
     * The steps run in a fixed order. The form element is the frame element's first child element.
     * The frame adapter must exist before children are created, because they capture it. Action
     * buttons are appended after the children, so they follow them in the root container. The
     * widget hash is built last, so the visitor sees the finished adapter tree.
     */
    public final FrameWidgetAdapter buildFrame(Document doc, int frameElId,
            boolean frameAddsLabelToContainer) {
        // The frame type id is only passed on to the creation params as a debugging identifier.
        String debugFrameTypeId = doc.getAttributeValue(frameElId, UpsUaXmlNamespace.IA_FRAME_TYPE_FRAME_TYPE_ID);
        // Walk the children of the frame, creating and connecting widgets
        final int formElId = XmlUtil.getFirstChildElement(doc, frameElId);
        FrameWidgetCreationParams context = new FrameWidgetCreationParams(doc, formElId, actionContext,
                debugFrameTypeId, uiTheme, frameAddsLabelToContainer);
        ContainerWidgetCreationParams frameContainerCreationParams = context.getFrameContainerParams();
        UaUiPlatformFrame frame = frameFactory.createFrame(
                frameContainerCreationParams,
                frameContainerCreationParams.getLabel()
                );
        // This field must be set before createChildren runs, since createWidgetForNoCatch hands it
        // to every adapter it builds.
        frameAdapter = new FrameWidgetAdapter(frame, context);
        ContainerWidgetAdapter rootContainer = frameAdapter.getContainer();
        // Passing 0 makes the form's direct children nesting 1, the depth used to pick table theme
        // attributes for top-level tables.
        createChildren(doc, rootContainer, formElId, 0); // depth 0 from container children
        // Actions without widgets become buttons only when the frame does not add its label to the
        // container.
        if (!frameAddsLabelToContainer) {
            addFrameActionWidgets(frameAdapter, frameContainerCreationParams.getActionsWithoutWidgets());
        }
        // Create widget-by-field-hash
        WidgetMapBuilderVisitor visitor = new WidgetMapBuilderVisitor();
        // The visitor walks the adapter tree; buttons from addFrameActionWidgets exist only as
        // native widgets and have no adapters of their own.
        frameAdapter.accept(visitor);
        frameAdapter.setWidgetHash(visitor.createWidgetHash());

        return frameAdapter;
    }

    /**
     * Walks child elements from the first child until getNextSibling returns -1, creating each
     * child at nesting+1. A child that fails or has an unknown or behaviors name yields null and
     * is skipped, so one bad element never stops its siblings from being built.
     */
    private final void createChildren(Document doc, ContainerWidgetAdapter container,
            int containerElId, int nesting) {
        int childNodeId = XmlUtil.getFirstChildElement(doc, containerElId);
        while (childNodeId != -1) {
            WidgetAdapter widget = createWidgetFor(doc, childNodeId, nesting+1, container);
            if (widget != null) {
                container.addWidget(widget);
            }
            childNodeId = doc.getNextSibling(childNodeId);
        }
    }

    /**
     * Builds one wrapping container adapter per option element and hands the resulting array to
     * the choice. Only element children whose name index is the option index are counted, and
     * other nodes are skipped. The array is sized by the params' choice count and filled in
     * document order, so index i matches the i-th option.
     */
    private final void createChoiceItems(Document doc, ChoiceWidgetAdapter choice,
            ChoiceWidgetCreationParams context, int choiceElId, int nesting,
            ContainerWidgetAdapter adapterEnclosingChoice) {
        // Each wrapping container takes the native widget of the adapter that encloses the choice
        // as its parent, not the choice's own container.
        Toolkit.Container containerEnclosingChoice = (Toolkit.Container) adapterEnclosingChoice.getNativeWidget();
        int optionsNodeId = XmlUtil.getFirstChildElement(doc, choiceElId, "options");
        // The returned id is walked with getNextSibling like a first-child id, and the loop ends
        // at -1.
        int optionNodeId = XmlUtil.getChildNodes(doc, optionsNodeId);
        int numItems = context.getNumChoices();
        WidgetAdapter[] widgets = new WidgetAdapter[numItems];
        int i = 0;
        while (optionNodeId != -1) {
            if (doc.isElement(optionNodeId) && UpsUaXmlNamespace.NNI_OPTION == doc.getNodeNameIndex(optionNodeId)) {
                ContainerWidgetCreationParams wrappingContainerSpec =
                        new ContainerWidgetCreationParams(containerEnclosingChoice, actionContext, true);
                ContainerWidgetAdapter containerAdapterWrappingWidget = new ContainerWidgetAdapter(
                        toolkit.createContainer(wrappingContainerSpec),
                        wrappingContainerSpec, 
                        frameAdapter, 
                        false);
                widgets[i] = containerAdapterWrappingWidget;
                // Only the option's first child element becomes a widget; any further children of
                // that option are ignored.
                int widgetNodeId = XmlUtil.getFirstChildElement(doc, optionNodeId);
                WidgetAdapter containedWidget = createWidgetFor(doc, widgetNodeId, nesting+1,
                        containerAdapterWrappingWidget);
                containerAdapterWrappingWidget.addWidget(containedWidget);
                i++;
            }
            optionNodeId = doc.getNextSibling(optionNodeId);
        }
        // The choices are set only after every option is built, so the choice receives the
        // complete array at once.
        choice.setChoices(widgets);
    }

    /**
     * Wraps createWidgetForNoCatch so that any Throwable, errors included, is logged as a warning
     * and turned into a null result that callers treat as "no widget".
     */
    private final WidgetAdapter createWidgetFor(
            Document doc, int elId, int nesting, ContainerWidgetAdapter containerAdapter) {
        WidgetAdapter result = null;
        try {
            result = createWidgetForNoCatch(doc, elId, nesting, containerAdapter);
        } catch (Throwable e) {
            // We'll fall through and return null as an error signal
            Log.warn("Failed to create widget", e);
        }
        return result;
    }

    private final WidgetAdapter createWidgetForNoCatch(
            Document doc, int elId, int nesting, ContainerWidgetAdapter containerAdapterIfSeq) {
        // parentContainer is null when no enclosing adapter is given; every creation params object
        // below receives it as its parent.
        Toolkit.Container parentContainer = containerAdapterIfSeq == null ? null
                : (Toolkit.Container) containerAdapterIfSeq.getNativeWidget();
        
        WidgetAdapter wrapper;
        int eNameIndex = doc.getNodeNameIndex(elId);
        // Group boxes recurse with the same nesting value, and createChildren adds one, so their
        // children sit one level deeper than the box.
        if (UpsUaXmlNamespace.NNI_GROUP_BOX == eNameIndex) {
            ContainerWidgetCreationParams contParams;
            contParams = new ContainerWidgetCreationParams(doc, elId, false, actionContext, parentContainer);
            Toolkit.Container container = toolkit.createContainer(contParams);
            wrapper = new ContainerWidgetAdapter(container, contParams, frameAdapter, false);
            createChildren(doc, (ContainerWidgetAdapter) wrapper, elId, nesting);
        }
        else if (UpsUaXmlNamespace.NNI_ACTION_BUTTON == eNameIndex) {
            ButtonWidgetCreationParams buttonParams =
                    new ButtonWidgetCreationParams(doc, elId, actionContext, parentContainer,
                            toolkit.getThemeIfSet());
            wrapper = new ButtonWidgetAdapter(toolkit.createButton(buttonParams), buttonParams, frameAdapter);
        }
        else if (UpsUaXmlNamespace.NNI_TEXT_BOX == eNameIndex) {
            StringWidgetCreationParams strCtx =
                    new StringWidgetCreationParams(doc, elId, actionContext, parentContainer);
            // A special IO type attribute that parses to a Signature model selects a signature
            // widget; a missing attribute or any other model gives a labeled string widget.
            String specialIoTypeStrIfAny = doc.getAttributeValue(elId,
                    UpsUaXmlNamespace.COMMON_ATTR_INDEX_SPECIAL_IO_TYPE);
            SpecialIoTypeModel specialIoTypeModelIfAny = specialIoTypeStrIfAny == null ?
                    null : SpecialIoTypeModel.fromStringIfAny(specialIoTypeStrIfAny);
            Toolkit.Text textWidget = (specialIoTypeModelIfAny instanceof SpecialIoTypeModel.Signature) ?
                    toolkit.createSignature(strCtx) : toolkit.createLabeledString(strCtx);
            // Editable text gets an input adapter that carries the field's validation regex, if it
            // has one; read-only text gets a plain text adapter.
            if (strCtx.getIsEditable()) {
                wrapper = new TextInputWidgetAdapter(
                        textWidget,
                        strCtx, strCtx.getValidationRegexIfAny(),
                        frameAdapter, null);
            } else {
                wrapper = new TextWidgetAdapter(textWidget, strCtx, frameAdapter);
            }
            UiFieldFormatSpec uiFormatSpecIfAny = strCtx.getFormatSpecIfAny();
            // A rule-sequence format spec with display type "media" and mode "replace" turns the
            // field into a URL image. The adapter chosen above is replaced, although its native
            // text widget has already been created. For example, "media" with "replace" yields an
            // ImageWidgetAdapter, while "media" with any other mode keeps the text adapter.
            if (uiFormatSpecIfAny != null
                    && uiFormatSpecIfAny instanceof UiFieldFormatSpec.RuleSequence
                    && uiFormatSpecIfAny.getDisplayType().equals("media")
                    && ((UiFieldFormatSpec.RuleSequence) uiFormatSpecIfAny).getMode().equals("replace")) {
                ImageWidgetCreationContext imgCtx =
                        new ImageWidgetCreationContext(doc, elId, actionContext, parentContainer);
                wrapper = new ImageWidgetAdapter(toolkit.createUrlImage(imgCtx), imgCtx, frameAdapter);
            }
        }
        else if (UpsUaXmlNamespace.NNI_INT_BOX == eNameIndex) {
            IntWidgetCreationParams intCtx;
            intCtx = new IntWidgetCreationParams(doc, elId, actionContext, parentContainer);
            // Editable int boxes get an input adapter with no validation regex, unlike text boxes;
            // both branches create the native int widget the same way.
            if (intCtx.getIsEditable()) {
                wrapper = new TextInputWidgetAdapter(
                        toolkit.createInt(intCtx),
                        intCtx, null,
                        frameAdapter, null);
            } else {
                wrapper = new TextWidgetAdapter(toolkit.createInt(intCtx),
                        intCtx, frameAdapter);
            }
            UiFieldFormatSpec uiFormatSpecIfAny = intCtx.getFormatSpecIfAny();
            // The same media-and-replace rule as for text boxes can swap the int adapter for an
            // image adapter.
            if (uiFormatSpecIfAny != null
                    && uiFormatSpecIfAny instanceof UiFieldFormatSpec.RuleSequence) {
                UiFieldFormatSpec.RuleSequence ruleSequence =
                        (UiFieldFormatSpec.RuleSequence) uiFormatSpecIfAny;
                if (uiFormatSpecIfAny.getDisplayType().equals("media")
                        && ((UiFieldFormatSpec.RuleSequence) uiFormatSpecIfAny).getMode().equals("replace")) {
                    ImageWidgetCreationContext imgCtx =
                            new ImageWidgetCreationContext(doc, elId, actionContext, parentContainer);
                    wrapper = new ImageWidgetAdapter(toolkit.createUrlImage(imgCtx), imgCtx, frameAdapter);
                }
            }
        }
        else if (UpsUaXmlNamespace.NNI_CHECK_BOX == eNameIndex) {
            CheckboxWidgetCreationContext checkboxParams =
                    new CheckboxWidgetCreationContext(doc, elId, actionContext, parentContainer);
            wrapper = new CheckboxWidgetAdapter(toolkit.createCheckbox(checkboxParams),
                    checkboxParams, frameAdapter);
        }
        else if (UpsUaXmlNamespace.NNI_CALENDAR == eNameIndex) {
            wrapper = createDateWidget(doc, elId, parentContainer);
        }
        else if (UpsUaXmlNamespace.NNI_TABLE == eNameIndex) {
            // Table content is built from the table params with no extra data and the null field
            // path params, plus media utilities from the low-level platform.
            TableWidgetCreationParams tableCtx =
                    new TableWidgetCreationParams(doc, elId, actionContext, parentContainer);

            FvmAvailableTableContent tableContent = new FvmAvailableTableContent(tableCtx,
                    null, 
                    FieldPathParams.NULL_PARAMS,
                    new UaMediaInfoUtils(toolkit.getLowLevelUiPlatform()));

            // The table's theme attributes are chosen by nesting depth, so the same table element
            // can look different at depth 1 and at depth 2.
            UaThemeAttrs.ForTable tableAttrs = toolkit.getThemeIfSet().getAttrs().getForTable(nesting);
            UaTableModelImpl.ControlsForContentProvider tableModel =
                    UaTableModelImpl.create(tableContent, 
                            tableAttrs, 
                            toolkit.getThemeIfSet(),
                            getTimestampIncludesTimeZone());

            // The spec must exist before the native table is created from it, and the adapter
            // needs that native table, so the spec is created first and linked back to the adapter
            // afterwards.
            TableWidgetSpecImpl tableWidgetSpec = new TableWidgetSpecImpl(tableCtx, tableModel.getTableModel(), toolkit);

            TableWidgetAdapter widgetAdapter = new TableWidgetAdapter(toolkit.createTable(tableWidgetSpec),
                    tableCtx,
                    frameAdapter, toolkit.getThemeIfSet(),
                    tableContent,
                    tableModel);
            // Until this link is made, getRowDetailsUiModel on the spec passes a null adapter into
            // RowDetailsUiModel.
            tableWidgetSpec.setWidgetAdapter(widgetAdapter);
            wrapper = widgetAdapter;
        }
        else if (UpsUaXmlNamespace.NNI_ENUM == eNameIndex) {
            EnumWidgetCreationParams enumCtx =
                    new EnumWidgetCreationParams(doc, elId, actionContext, parentContainer);
            wrapper = new EnumWidgetAdapter(toolkit.createEnum(enumCtx),
                    enumCtx, frameAdapter);
        }
        else if (UpsUaXmlNamespace.NNI_CHOICE == eNameIndex) {
            final ChoiceWidgetCreationParams context = 
                    new ChoiceWidgetCreationParams(doc, elId, actionContext, parentContainer);
            // The delegate is a vertical container that becomes the choice's outer native widget
            // in both branches.
            Toolkit.Container delegate = toolkit.createContainer(new Toolkit.DefaultContainerSpec(
                    null, context.getContextActionProvider(),
                    toolkitUtils.createVerticalLayout(false, false, false)));
            Toolkit.Enum enumForChoice;
            Toolkit.Container containerForChoices;
            // Editable choices show an enum selector, built from the item labels and default
            // value, above a separate container for the option widgets. Non-editable choices have
            // no selector, and their option widgets go straight into the delegate.
            if (context.getIsEditable()) {
                Toolkit.EnumWidgetSpec enumWidgetSpec = new Toolkit.EnumWidgetSpec() {
                    @Override
                    public String[] getInitialItems() {
                        return context.getItemLabels();
                    }
                    @Override
                    public int getDefaultValue() {
                        return context.getDefaultValue();
                    }
                    @Override
                    public NativeActionCallback getContextActionProvider() {
                        return context.getContextActionProvider();
                    }
                    @Override
                    public boolean getIsEditable() {
                        return true;
                    }
                    @Override
                    public String getLabel() {
                        return context.getLabel();
                    }
                    @Override
                    public UiFieldFormatSpec getFormatSpecIfAny() {
                        // The selector has no format spec, even if the choice element defines one.
                        return null;
                    }
                };
                enumForChoice = toolkit.createEnum(enumWidgetSpec);
                containerForChoices = toolkitUtils.createContainer(null, 
                        context.getContextActionProvider(),
                        false);
                delegate.addWidget(enumForChoice);
                delegate.addWidget(containerForChoices);
            } else {
                enumForChoice = null;
                containerForChoices = delegate;
            }
            wrapper = new ChoiceWidgetAdapter(delegate, containerForChoices, enumForChoice, context, frameAdapter);
            // The adapter enclosing the choice, not the choice itself, is passed on, and its
            // native container parents each option's wrapping container.
            createChoiceItems(doc, (ChoiceWidgetAdapter) wrapper, context, elId, nesting, containerAdapterIfSeq);
        }
        else if (UpsUaXmlNamespace.NNI_IMAGE_REF == eNameIndex) {
            ImageWidgetCreationContext imgCtx = new ImageWidgetCreationContext(doc, elId, actionContext,
                    parentContainer);
            wrapper = new ImageWidgetAdapter(toolkit.createUrlImage(imgCtx), imgCtx, frameAdapter);
        }
        else if (UpsUaXmlNamespace.NNI_MDD == eNameIndex) {
            wrapper = createMddWidget(doc, elId, parentContainer, nesting);
        }
        else if (UpsUaXmlNamespace.NNI_BEHAVIORS == eNameIndex) {
            // Behaviors elements deliberately produce no widget, so createChildren adds nothing
            // for them.
            wrapper = null;
        }
        else {
            // The node name and message are built only when debug logging is on; unknown elements
            // otherwise return null silently.
            if (Log.getIsDebugEnabled()) {
                Log.debug("Unknown widget " + doc.getNodeName(elId));
            }
            wrapper = null;
        }
        return wrapper;
    }

    /**
     * Returns an outer container adapter that holds the combo selectors first and then the MDD
     * table controller. The table starts from the default table configuration without join
     * relation data, and the combos are driven by the controller's fixed-dimension selection
     * model.
     */
    private WidgetAdapter createMddWidget(
            Document uixml, int elId, Toolkit.Container parentCont, int nesting) {

        ContainerWidgetCreationParams containerParams =
                new ContainerWidgetCreationParams(parentCont, actionContext, true);
        
        Toolkit.Container nativeContainer = toolkit.createContainer(containerParams);
        ContainerWidgetAdapter containerAdapter = new ContainerWidgetAdapter(nativeContainer, 
                containerParams, 
                frameAdapter, false);
        MddCreationParams mddParams = new MddCreationParams(uixml, elId, actionContext, 
                dsDimStateWithJoinRelFactory, 
                nativeContainer);

        // Create a default-configured table model with no join relation data yet
        RdTableConfigSpec tableConfigSpec = mddParams.createDefaultTableConfigSpec();
        // The empty join relation data is keyed by the dimensions in the default config's join
        // relation, so the content matches the config it is created with.
        RdJoinRelData emptyJoinRelData = new RdJoinRelData.Empty(tableConfigSpec.getDimsInJoinRel());
        RdTableContent tableContent = RdTableContent.create(RdTableConfig.create(tableConfigSpec),
                emptyJoinRelData);

        UaThemeAttrs.ForTable tableAttrs = toolkit.getThemeIfSet().getAttrs().getForTable(nesting);
        // Besides the table content and media utilities, the available content receives the
        // platform event thread manager's timer.
        UaTableModelImpl.ControlsForContentProvider tableModel = UaTableModelImpl.create(
                new RdAvailableTableContent(tableContent,
                        new UaMediaInfoUtils(toolkit.getLowLevelUiPlatform()),
                        Platform.getInstance().getEventThreadManager().getTimer()),
                tableAttrs,
                toolkit.getThemeIfSet(),
                getTimestampIncludesTimeZone());

        // As with plain tables, the spec is created before the native table and linked to the
        // controller once the controller exists.
        TableWidgetSpecImpl tableWidgetSpec = new TableWidgetSpecImpl(mddParams, tableModel.getTableModel(), toolkit);
        Toolkit.Table table = toolkit.createTable(tableWidgetSpec);
        MddWidgetController mddWidgetAdapter = new MddWidgetController(
                table,
                mddParams,
                tableModel,
                frameAdapter, 
                toolkit.getLowLevelUiPlatform(), toolkit.getThemeIfSet(),
                tableContent);
        tableWidgetSpec.setWidgetAdapter(mddWidgetAdapter);

        // This call needs the controller's fixed-dimension selection model, so it must come after
        // the controller is created.
        Toolkit.Container combosContainer = MultiCombsWidgetAdapter.create(
                toolkitUtils,
                nativeContainer,
                mddWidgetAdapter.getFixedDimValueSelectionUiModel()
                );
        ContainerWidgetCreationParams combosContainerParams =
                new ContainerWidgetCreationParams(combosContainer, actionContext, true);
        ContainerWidgetAdapter combosContainerAdapter = new ContainerWidgetAdapter(combosContainer, 
                combosContainerParams, frameAdapter, false);
        // The combos are added before the table, so they precede it inside the outer container.
        containerAdapter.addWidget(combosContainerAdapter);
        containerAdapter.addWidget(mddWidgetAdapter);
        
        return containerAdapter;
    }

    /**
     * Date elements that are neither editable nor interactive become a read-only single-line text
     * with a fixed date pattern; all other date elements become a calendar widget.
     * useDeviceDateFormat is true only when the server revision is below the time zone threshold,
     * so the two flags are always opposites.
     */
    private WidgetAdapter createDateWidget(Document doc, int elId, Toolkit.Container parentContainer) {
        boolean isEditable = CreationContext.getIsEditableFromWidgetElement(doc, elId);
        boolean isInteractive = CreationContext.getIsInteractiveWidgetElement(doc, elId);
        WidgetAdapter adapter;
        final DateWidgetCreationParams context =
                new DateWidgetCreationParams(doc, elId, actionContext, parentContainer);
        boolean expectTimestampWithTimeZone = getTimestampIncludesTimeZone();
        boolean useDeviceDateFormat = !expectTimestampWithTimeZone;
        if (!isEditable && !isInteractive) {
            // These params go to the adapter, while the native text is built from the anonymous
            // spec below, which reads its label, default value and format from the date params.
            StringWidgetCreationParams textParams = new StringWidgetCreationParams(doc, elId,
                    actionContext, parentContainer);
            Toolkit.StringWidgetSpec textWidgetSpec = new Toolkit.StringWidgetSpec() {
                @Override
                public boolean getIsSingleLine() {
                    return true;
                }
                @Override
                public String getLabel() {
                    return context.getLabel();
                }
                @Override
                public String getDefaultValue() {
                    return context.getDefaultValueAsString();
                }
                @Override
                public int getMaxChars() {
                    // The read-only date text is limited to 128 characters.
                    return 128;
                }
                @Override
                public boolean getIsPassword() {
                    return false;
                }
                @Override
                public boolean getIsEmail() {
                    return false;
                }
                @Override
                public NativeActionCallback getContextActionProvider() {
                    return context.getContextActionProvider();
                }
                @Override
                public boolean getIsEditable() {
                    return false;
                }
                @Override
                public boolean getIsInteractive() {
                    return false;
                }
                @Override
                public boolean getIsDisableAutomaticInput() {
                    return false;
                }
                @Override
                public Action getInputReadingActionIfAny() {
                    return null;
                }
                @Override
                public UiFieldFormatSpec getFormatSpecIfAny() {
                    return context.getFormatSpecIfAny();
                }
            };
            Toolkit.Text text = toolkit.createLabeledString(textWidgetSpec);
            
            // Date-time elements get a pattern with a clock time, and plain dates get a date-only
            // pattern; both end with a time zone field.
            String pattern = context.getIsDateTime() ?
                    // Format: Mar 15, 2012 2:09:21 PM PDT
                    "MMM dd, yyyy h:mm:ss aa z" :
                        // Format: Mar 15, 2012 PDT
                        "MMM dd, yyyy z";

            // This fixed spec is passed to the text adapter alongside the element's own format
            // spec, which the anonymous spec still exposes.
            UiFieldFormatSpecImpl.Fixed fixed = new UiFieldFormatSpecImpl.Fixed(pattern,
                    /*displayType*/"simple-date", /*mode*/ "text");
            adapter = new TextWidgetAdapter(text, textParams, frameAdapter, fixed);
            UiFieldFormatSpec uiFormatSpecIfAny = context.getFormatSpecIfAny();
            // The media-and-replace rule applies here too and replaces the read-only text adapter
            // with an image adapter.
            if (uiFormatSpecIfAny != null
                    && uiFormatSpecIfAny instanceof UiFieldFormatSpec.RuleSequence
                    && uiFormatSpecIfAny.getDisplayType().equals("media")
                    && ((UiFieldFormatSpec.RuleSequence) uiFormatSpecIfAny).getMode().equals("replace")) {
                ImageWidgetCreationContext imgCtx = new ImageWidgetCreationContext(doc, elId, actionContext,
                        parentContainer);
                adapter = new ImageWidgetAdapter(toolkit.createUrlImage(imgCtx), imgCtx, frameAdapter);
            }
        }
        else {
            // The same time zone flag goes to the adapter, while the native calendar gets its
            // inverse as the device date format choice.
            adapter = new CalendarWidgetAdapter(
                    toolkit.createCalendar(context, useDeviceDateFormat),
                    context,
                    frameAdapter,
                    expectTimestampWithTimeZone);
        }
        return adapter;
    }

    /**
     * Does nothing for a null or empty array. Otherwise it appends one horizontal container to the
     * root native container, holding one button per action in array order. The buttons are added
     * only to the native container, and each button's spec points at the root container adapter.
     */
    private void addFrameActionWidgets(FrameWidgetAdapter frameWidgetAdapter,
            IxnFrameUpUaAction.WithoutWidget[] protoActions) {
        if (protoActions != null && protoActions.length > 0) {
            ContainerWidgetAdapter rootContainerAdapter =
                    frameWidgetAdapter.getContainer();
            Toolkit.Container rootContainer = (Toolkit.Container) rootContainerAdapter.getNativeWidget();
            Toolkit.Container buttonContainer = toolkit.createContainer(
                    new Toolkit.DefaultContainerSpec(null, null,
                            new HorizontalLayout(true)));
            rootContainer.addWidget(buttonContainer);
            IxnFrameUpUaAction.WithoutWidget protoAction;
            for (int i=0; i<protoActions.length; ++i) {
                protoAction = protoActions[i];
                ButtonWidgetCreationParams buttonSpec =
                        new ButtonWidgetCreationParams(protoAction, protoAction.getLabel(), 
                                actionContext, buttonContainer,
                                toolkit.getThemeIfSet());
                // The root container adapter is the widget adapter for every frame action button,
                // since the buttons have no adapters of their own.
                buttonSpec.setWidgetAdapter(rootContainerAdapter);
                Toolkit.Button buttonWidget = toolkit.createButton(buttonSpec);
                buttonContainer.addWidget(buttonWidget);
            }
        }
    }

    /**
     * Adapts tabular creation params and a table model to the toolkit's table spec; label,
     * editability and both action providers are read from the params on each call. The params and
     * the model are required, while the toolkit is not checked.
     */
    private static final class TableWidgetSpecImpl implements Toolkit.TableWidgetSpec {
        private final TabularWidgetCreationParams creationParams;
        private final UaTableModel tableModel;
        private TabularWidgetAdapter widgetAdapterIfSet;
        private final Toolkit toolkit;
        
        private TableWidgetSpecImpl(TabularWidgetCreationParams creationParams, 
                UaTableModel tableModel,
                Toolkit toolkit) {
            if (creationParams == null || 
                    tableModel == null) {
                throw new IllegalArgumentException();
            }
            this.creationParams = creationParams;
            this.tableModel = tableModel;
            this.toolkit = toolkit;
        }
        
        /**
         * Called once the adapter exists, after the native table has been created from this spec;
         * it can be replaced by a later call.
         */
        public void setWidgetAdapter(TabularWidgetAdapter widgetAdapter) {
            widgetAdapterIfSet = widgetAdapter;
        }
        @Override
        public String getLabel() {
            return creationParams.getLabel();
        }
        @Override
        public boolean getIsEditable() {
            return creationParams.getIsEditable();
        }
        @Override
        public NativeActionCallback getContextActionProvider() {
            return creationParams.getContextActionProvider();
        }
        @Override
        public UaTableModel getTableModel() {
            return tableModel;
        }
        @Override
        public NativeActionCallback getActionProviderForRows() {
            return creationParams.getActionProviderForRows();
        }
        @Override
        public RowDetailsUiModel getRowDetailsUiModel(int rowIndex) {
            return new RowDetailsUiModel(tableModel, rowIndex, widgetAdapterIfSet);
        }
        @Override
        public Toolkit getToolkit() {
            return toolkit;
        }
    }

    /**
     * Compares the admin account's current server revision, if known, with the threshold; date and
     * table creation both use this result, so they always agree on time zone handling.
     */
    public boolean getTimestampIncludesTimeZone() {
        return adminAccountPriv.getCurrentServerRevisionIfKnown() >= MIN_SERVER_REVISION__TIMEZONE_SUPPORT;
    }

}
