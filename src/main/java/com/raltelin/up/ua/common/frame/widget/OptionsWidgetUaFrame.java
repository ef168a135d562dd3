/*
 * Builds and runs an options screen for signing in and for connection, refresh, background and
 * appearance settings. It fills widgets from an options model and the platform options, and writes
 * them back on save. The constructor creates every widget up front, registers change listeners on
 * the server picker and server-name field, frame actions and a back-pressed handler, then lays out
 * either the basic or the advanced set. The chosen server decides which network protocols are
 * offered, so the protocol picker's options are recomputed whenever the server changes. Saving
 * goes through validateOptions, which returns the first error message or null, then saveOptions,
 * which writes connection properties only when asked and commits the model.
 */
package com.raltelin.up.ua.common.frame.widget;

import com.raltelin.up.ua.common.action.AbstractUpUaAction;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.app.OptionsUiModelImpl;
import com.raltelin.up.ua.common.app.ServerProfile;
import com.raltelin.up.ua.common.app.UaViewRowStyleDesc;
import com.raltelin.up.ua.common.app.home.UaHomeScreenLayoutStyleDesc;
import com.raltelin.up.ua.common.config.UaDefaultConfig;
import com.raltelin.up.ua.common.frame.OptionsUaFrameUiModel;
import com.raltelin.up.ua.common.frame.UaUiPlatformFrame;
import com.raltelin.up.ua.common.frame.WidgetUaFrameUiModel;
import com.raltelin.up.ua.common.platform.ButtonRendererFactory;
import com.raltelin.up.ua.common.platform.Options;
import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.util.StringMatcher;
import com.raltelin.up.ua.common.widget.DataChangeListener;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.ua.proxy.common.AbstractUaConnectionProperties;
import com.raltelin.up.uit.api.UiFieldFormatSpec;
import com.raltelin.util.j2me.collections.J2meHashSet;
import com.raltelin.util.j2me.collections.WlArrayList;

/** A Frame which shows a list of options. */
public final class OptionsWidgetUaFrame {

   //
   // Static methods
   //
   public static void populateFrame(final OptionsUaFrameUiModel uiModel, final Toolkit widgetToolkit,
         final UaUiPlatformFrame frame, AbstractUpUaAction signUpAction) {
      // The new instance is not kept here; it does its work through the widgets, actions,
      // listeners and back handler its constructor registers.
      new OptionsWidgetUaFrame(uiModel, widgetToolkit, frame, signUpAction);
   }


   //
   // Constructor
   //


   /**
    * Constructor.
    * 
    */
   public OptionsWidgetUaFrame(OptionsUaFrameUiModel uiModel, Toolkit toolkit, UaUiPlatformFrame frame,
         AbstractUpUaAction signUpAction) {
      // uiModel, toolkit and frame must be non-null; a missing one fails with
      // IllegalArgumentException before any widget is built.
      if (uiModel == null || toolkit == null || frame == null) {
         throw new IllegalArgumentException();
      }
      this.uiModel = uiModel;
      // These are the same objects saveOptions writes back into, so edits in the widgets reach
      // them only on save.
      optionsModel = uiModel.getOptionsModel();
      platformOptions = optionsModel.getOptions();
      // Full protocol list from the platform; every protocol index in this class refers either to
      // this array or to the per-server filtered copy of it.
      supportedProtocols = Platform.getInstance().getSupportedNetworkProtocols();
      toolkitUtils = new Toolkit.Utils(toolkit);
      // Hostnames are held in lower case and validateOptions lowercases the server name before the
      // lookup; servers in this set require the username to pass an email check.
      serversRequiringUsernameValidation = new J2meHashSet();
      serversRequiringUsernameValidation.add("service.primary.example");
      serversRequiringUsernameValidation.add("service.staging.example");

      // The frame's content container; setDisplayedOptions clears and refills it each time the
      // basic or advanced view is shown.
      mainContainer = frame.getContainer();

      //
      // Basic options
      //
      usernameTextWidget = toolkitUtils.createString("Username", true, false, optionsModel.getUsername(), true, true,
            false, 256, true);

      String passwordText = optionsModel.getPassword();
      if (!ObjectUtil.isNullOrEmpty(passwordText) && !ObjectUtil.isNullOrEmpty("")) {
         passwordText = new StringBuffer(String.valueOf(passwordText)).toString();
      }
      passwordTextWidget = toolkitUtils.createString("Password", true, false, passwordText, true, false, true, 256,
            false);

      //
      // Connection options
      //
      connectionPropsContainer = toolkitUtils.createContainer("Connection", true);

      // Collects, in display order, the widgets shown only in advanced mode; the platform may
      // append more before the list is frozen into an array.
      WlArrayList advancedOptionWidgetList = new WlArrayList(10);

      advancedOptionWidgetList.add(connectionPropsContainer);

      // The initial index comes from the model's profile key and falls back to the first profile
      // when the key is unknown.
      serverEnumWidget = toolkitUtils.createEnum("Server", true, getServerIndexFromModel(),
            ServerProfile.getServerProfileKeys());
      serverEnumWidget.setDataChangedListener(new ServerDataChangeListener());
      otherServerTextWidget = toolkitUtils.createString("Server Name", true, false, optionsModel.getOtherServerName(),
            true, false, false, 256, true);
      otherServerTextWidget.setDataChangedListener(new ServerTextChangeListener());
      // This runs before protocolEnumWidget is assigned, and works because
      // isShowingAdvancedOptions is still false, so only the server picker and, for "Other", the
      // server-name field are added.
      setOtherServerVisibility();

      // The offered protocols depend on the server chosen above, so the server widgets must exist
      // before this call.
      String[] protocolEnumOptions = getProtocolEnumOptionsForSelectedServer();
      protocolEnumWidget = toolkitUtils.createEnum("Connect via", true,
            getProtocolIndexFromModelIn(protocolEnumOptions), protocolEnumOptions);
      // Snapshot of the starting protocol, compared on save and on back-press to detect a protocol
      // change and decide whether to switch the network connector.
      initiallySelectedProtocol = getSelectedProtocol();

      //
      // Refresh options
      //
      Toolkit.Container autoRefreshContainer = toolkitUtils.createContainer("Refresh", true);
      advancedOptionWidgetList.add(autoRefreshContainer);

      // Each boolean option read here is compared in optionsChanged and written back under the
      // same key in saveOptions.
      boolean autoRefreshEnabled = platformOptions.getBooleanOption("pollingEnabled");
      autoRefreshBooleanWidget = toolkitUtils.createCheckBox("Enable auto refresh", true, autoRefreshEnabled);
      autoRefreshContainer.addWidget(autoRefreshBooleanWidget);

      // The initial value falls back to 60 minutes, and the widget is given the 30 to 1440 minute
      // range (24 * 60).
      maxRefreshPeriodTextWidget = toolkitUtils.createInt("Auto Refresh Interval (mins)", true, false,
            (int) platformOptions.getLongOption("maxPolling",
                  DEFAULT_REFRESH_INTERVAL), MIN_REFRESH_INTERVAL, MAX_REFRESH_INTERVAL);
      autoRefreshContainer.addWidget(maxRefreshPeriodTextWidget);

      boolean refreshAtStartupEnabled = platformOptions.getBooleanOption("refreshOnStart");
      refreshAtStartupBooleanWidget = toolkitUtils.createCheckBox("Refresh at startup", true,
            refreshAtStartupEnabled);
      autoRefreshContainer.addWidget(refreshAtStartupBooleanWidget);

      //
      // Other options
      //
      boolean runInBackgroundEnabled = platformOptions.getBooleanOption("stayInRam");
      runInBackgroundBooleanWidget = toolkitUtils.createCheckBox("Run in background after exit", true,
            runInBackgroundEnabled);
      advancedOptionWidgetList.add(runInBackgroundBooleanWidget);

      boolean locationTrackingEnabled = platformOptions.getBooleanOption("trackLocation");
      enableLocationTrackingBooleanWidget = toolkitUtils.createCheckBox("Enable location tracking", true,
            locationTrackingEnabled);
      advancedOptionWidgetList.add(enableLocationTrackingBooleanWidget);

      boolean diagnosticLoggingEnabled = platformOptions.getBooleanOption("enableDiagnosticLogging");
      diagnosticLoggingBooleanWidget = toolkitUtils.createCheckBox("Enable diagnostic logging", true,
            diagnosticLoggingEnabled);
      advancedOptionWidgetList.add(diagnosticLoggingBooleanWidget);

      // Unlike the refresh interval, the fallback initial value here is the minimum, 0.
      maxBackgroundResultsTextWidget = toolkitUtils
            .createInt("Number of background results in history", true, false, (int) platformOptions.getLongOption(
                  "maxBackgroundResults", MIN_BACKGROUND_RESULTS), MIN_BACKGROUND_RESULTS,
                  MAX_BACKGROUND_RESULTS);
      advancedOptionWidgetList.add(maxBackgroundResultsTextWidget);

      appearanceContainer = toolkitUtils.createContainer("Appearance", true);
      // The stored option is an ordinal index into the supported style names, read with the
      // default style's ordinal when it is unset.
      homeScreenStyleEnum = toolkitUtils.createEnum("Home Screen Style", true,
            (int) platformOptions.getLongOption("homeScreenLayoutStyle",
                  UaHomeScreenLayoutStyleDesc.getDefaultStyleOrdinal()),
            UaHomeScreenLayoutStyleDesc.getSupportedStyleHrNames());
      appearanceContainer.addWidget(homeScreenStyleEnum);

      viewRowStyleEnum = toolkitUtils.createEnum("Show Row Details", true, (int) platformOptions.getLongOption(
            "viewRowStyle", UaViewRowStyleDesc.getDefaultViewOrdinal()),
            UaViewRowStyleDesc.getSupportedNames());
      // With only one row style there is nothing to choose, so the picker is left off screen, but
      // its index is still saved and compared.
      if (UaViewRowStyleDesc.getSupportedNames().length > 1) {
         appearanceContainer.addWidget(viewRowStyleEnum);
      }

      // Platform-specific widgets go after the common ones, then the list is frozen into the array
      // that setDisplayedOptions walks.
      Platform.getInstance().addPlatformOptionsToList(toolkitUtils, platformOptions, advancedOptionWidgetList);
      advancedOptionWidgets = (Toolkit.Widget[]) advancedOptionWidgetList.toArray(new Toolkit.Widget[advancedOptionWidgetList.getSize()]);

      //
      // Login button
      //
      final Toolkit.Button loginButton = toolkitUtils.createButton("Login", new SaveOptionsAction("Login"));
      
      Toolkit.DefaultContainerSpec containerSpec = new Toolkit.DefaultContainerSpec(
            null,
            NativeActionCallback.FixedActionProvider.NO_ACTIONS,
            toolkitUtils.createHorizontalLayout(true));

      loginButtonContainer = toolkitUtils.getToolkit().createContainer(containerSpec);
      loginButtonContainer.addWidget(loginButton);

      Toolkit.DefaultContainerSpec signUpContainerSpec = new Toolkit.DefaultContainerSpec(
            null,
            NativeActionCallback.FixedActionProvider.NO_ACTIONS,
            toolkitUtils.createHorizontalLayout(false));
      signUpWidget = toolkitUtils.getToolkit().createContainer(signUpContainerSpec);
      
      String signUpText = "If you don't have an account, sign up for free:";
      
      // Builds a row holding the sign-up prompt and button and nests it in signUpWidget;
      // setDisplayedOptions shows it only in the basic view while logged out.
      Toolkit.Widget referColleagueButton = createSignUpContainer(signUpText, "Sign Up", new OptionsWidgetUaFrame.SignUpAction(), toolkit, signUpWidget);
      
      signUpWidget.addWidget(referColleagueButton);
      
      // The platform may contribute extra frame actions, given the model, the username field and
      // the theme.
      Action[] platformActions = Platform.getInstance().getPlatformOptionsFrameActionsIfAny(optionsModel,
            usernameTextWidget, toolkit.getThemeIfSet());
      
      Action[] actions;
      // When logged out, Login comes first among the frame actions, ahead of the advanced-options
      // toggle and diagnostics.
      if (uiModel.getIsInLoggedOutState()) {
         actions = new Action[] { new SaveOptionsAction("Login"), new SetDisplayedOptionsAction(),
               new SendDiagnosticLogsAction() };
      } else {
         actions = new Action[] { new SetDisplayedOptionsAction(), new SendDiagnosticLogsAction() };
      }
      uiModel.setAdditionalFrameActions(actions, platformActions);

      String serverName = getServerName();
      // Starts in the advanced view if the model asks for it or no server name resolves, so a user
      // without a usable server sees the server picker and the protocol list.
      setDisplayedOptions(uiModel.getIsAdvancedOptionsInitiallyShowing() || serverName == null || serverName
            .length() == 0);

      // Leaving with unchanged options just goes back. With changes, validation runs in
      // back-pressed mode, which skips the credential checks when logged out. Valid edits are
      // saved, with connection properties only if they changed; an invalid edit shows the error
      // and keeps the frame open.
      OptionsUaFrameUiModel.BackPressedHandler backPressedHandler = new OptionsUaFrameUiModel.BackPressedHandler() {
         public void handleBackPressed(WidgetUaFrameUiModel.Container container) {
            if (optionsChanged()) {
               String errMsgIfAny = validateOptions(true);
               if (errMsgIfAny == null) {
                  saveOptions(connectionPropertiesChanged());
                  container.handleBackPressed();
               } else {
                  OptionsWidgetUaFrame.this.uiModel.showAlert(errMsgIfAny, 2);
               }
            } else {
               container.handleBackPressed();
            }
         }
      };
      uiModel.setBackPressedHandler(backPressedHandler);
   }

   /**
    * Lays out a read-only label and a themed button side by side in a new horizontal container,
    * and returns it for the caller to add.
    */
   private Toolkit.Widget createSignUpContainer(String signUpText, String buttonLabel, OptionsWidgetUaFrame.SignUpAction signUpAction,
         Toolkit toolkit, Toolkit.Container parent) {

      Toolkit.Container container = toolkit.createContainer(new Toolkit.DefaultContainerSpec("",
            null, 
            toolkitUtils.createHorizontalLayout(false)));
      
      container.addWidget(toolkit.createString(new SignUpLabelSpec(signUpText)));
      container.addWidget(toolkit.createButton(new SignUpButtonSpec(toolkit.getThemeIfSet(), buttonLabel, signUpAction)));

      return container;
   }

   /**
    * Clearing first lets this be called again to switch views without duplicating widgets. The
    * basic view shows the credentials, plus appearance only when logged in, plus Login and sign-up
    * when logged out. The advanced view shows the credentials, the rebuilt connection block with
    * the other advanced widgets and appearance, plus Login without sign-up when logged out.
    */
   private void setDisplayedOptions(boolean includeAdvanced) {
      mainContainer.clear();
      mainContainer.addWidget(usernameTextWidget);
      mainContainer.addWidget(passwordTextWidget);
      if (includeAdvanced) {
         // Rebuilt here so the protocol picker and the current server-name visibility are in place
         // before the connection container is shown.
         setDisplayedConnectionOptions(includeAdvanced);
         for (int i = 0; i < advancedOptionWidgets.length; i++) {
            mainContainer.addWidget(advancedOptionWidgets[i]);
         }
      }
      if (includeAdvanced || !uiModel.getIsInLoggedOutState()) {
         mainContainer.addWidget(appearanceContainer);
      }
      if (uiModel.getIsInLoggedOutState()) {
         mainContainer.addWidget(loginButtonContainer);
         if(!includeAdvanced)
            mainContainer.addWidget(signUpWidget);
      }
      // Recorded last; the toggle action's label and the saved "showAdvanced" option both read it.
      isShowingAdvancedOptions = includeAdvanced;
   }

   /**
    * The server-name field appears only for the "Other" profile, and the protocol picker only in
    * advanced mode.
    */
   private void setDisplayedConnectionOptions(boolean includeAdvanced) {
      connectionPropsContainer.clear();
      connectionPropsContainer.addWidget(serverEnumWidget);
      if (getIsOtherServerSelected()) {
         connectionPropsContainer.addWidget(otherServerTextWidget);
      }
      if (includeAdvanced) {
         connectionPropsContainer.addWidget(protocolEnumWidget);
      }
   }

   //
   // Helpers
   //
   private int getServerIndexFromModel() {
      // A negative index means the stored key is not a known profile, so the first profile is used
      // instead.
      int serverProfileIndex = ServerProfile.getServerProfileIndex(optionsModel.getServerProfileKey());
      if(serverProfileIndex < 0)
         serverProfileIndex = 0;
      return serverProfileIndex;
   }

   /**
    * For a server whose name ends with a listed domain, returns the supported protocols without
    * "HTTP Only"; otherwise returns the full list. With supported {"HTTP Only", "HTTPS Only",
    * "HTTPS + TCP"} the filtered result is {"HTTPS Only", "HTTPS + TCP"}.
    */
   private String[] getProtocolEnumOptionsForSelectedServer() {
      String serverName = getServerName();
      String[] result = null;
      for (int i = 0; i < UaDefaultConfig.DOMAINS_NOT_SUPPORTING_HTTP_ONLY.length; i++) {
         if (serverName != null && serverName.endsWith(UaDefaultConfig.DOMAINS_NOT_SUPPORTING_HTTP_ONLY[i])) {
            result = new String[supportedProtocols.length - 1];
            int tempResultIndex = 0;
            // If "HTTP Only" is absent, every protocol is copied and the last write overruns the
            // shorter array; the exception is caught and the full list is used.
            try {
               for (int j = 0; j < supportedProtocols.length; j++) {
                  if (!supportedProtocols[j].equals("HTTP Only")) {
                     result[tempResultIndex++] = supportedProtocols[j];
                  }
               }
            } catch (IndexOutOfBoundsException e) {
               Log.warn("Didn't find HTTP_ONLY in supported protocols.");
               result = null;
            }
            // The first matching domain settles the result; the remaining domains are not checked.
            break;
         }
      }
      if (result == null) {
         result = supportedProtocols;
      }
      return result;
   }

   private int getProtocolIndexFromModel() {
      // Tries an exact match with the model's stored protocol first, then the fallback below, then
      // index 0.
      String networkProtocolOption = platformOptions.getNetworkProtocolOption(optionsModel.isUseSsl());
      int i;
      for (i = 0; i < supportedProtocols.length; i++) {
         if (networkProtocolOption.equals(supportedProtocols[i])) {
            return i;
         }
      }
      // Tolerate minor mismatches, just find the first SSL type protocol.
      for (i = 0; i < supportedProtocols.length; i++) {
         String protocol = supportedProtocols[i];
         if (protocol.equals("HTTPS Only") || protocol.equals("HTTPS + TCP")) {
            return i;
         }
      }
      return 0;
   }

   /**
    * Maps the model's protocol to an index into the given (possibly filtered) options, or 0 if it
    * is not among them.
    */
   private int getProtocolIndexFromModelIn(String[] options) {
      // Example: with supported {"HTTP Only", "HTTPS Only", "HTTPS + TCP"} and a model protocol of
      // "HTTPS + TCP", fullIndex is 2, and in the filtered {"HTTPS Only", "HTTPS + TCP"} that
      // protocol is found at 1.
      int fullIndex = getProtocolIndexFromModel();
      // Guards the lookup when supportedProtocols is empty, where the fallback index 0 would be
      // out of range.
      if (fullIndex < supportedProtocols.length) {
         for (int i = 0; i < options.length; i++) {
            if (options[i].equals(supportedProtocols[fullIndex])) {
               return i;
            }
         }
      }
      return 0;
   }

   private boolean getIsAnyServerSelected() {
      int selectedServerIndex = serverEnumWidget.getSelectedOptionIndexIfAny();
      // A negative index means the picker has no selection.
      return selectedServerIndex >= 0;
   }

   private boolean getIsOtherServerSelected() {
      int selectedServerIndex = serverEnumWidget.getSelectedOptionIndexIfAny();
      // Compares against the index of the "Other" profile key, which relies on the picker's
      // options being the profile keys in the same order.
      int otherServerIndex = ServerProfile.getServerProfileIndex("Other");
      return selectedServerIndex == otherServerIndex;
   }

   private String getSelectedServerKeyIfAny() {
      int selectedServerIndex = serverEnumWidget.getSelectedOptionIndexIfAny();
      // Indexes the same key array the picker was built from, so a picker position maps straight
      // to a profile key.
      return selectedServerIndex < 0 ? null : ServerProfile.getServerProfileKeys()[selectedServerIndex];
   }

   private String getServerName() {
      // For "Other" the name is the trimmed text the user typed; otherwise it comes from the
      // selected profile.
      return getIsOtherServerSelected() ? getOtherServerName() : ServerProfile.getServerNameFor(getSelectedServerKeyIfAny());
   }

   private String getOtherServerName() {
      return otherServerTextWidget.getText().trim();
   }

   private String getSelectedProtocol() {
      int selectedProtocolIndex = protocolEnumWidget.getSelectedOptionIndexIfAny();
      // Recomputes the server's option list instead of asking the widget; the listeners keep the
      // widget's options equal to this list, so the index lines up.
      String[] protocolEnumOptionsForSelectedServer = getProtocolEnumOptionsForSelectedServer();
      return selectedProtocolIndex < 0 ? null : protocolEnumOptionsForSelectedServer[selectedProtocolIndex];
   }

   private boolean getUseSsl() {
      String selectedProtocol = getSelectedProtocol();
      // With no protocol selected, SSL is assumed.
      return selectedProtocol == null ? true : Options.isSslNetworkProtocol(selectedProtocol);
   }

   private void setOtherServerVisibility() {
      // Rebuilds the connection block in the current mode, which adds or drops the server-name
      // field.
      setDisplayedConnectionOptions(isShowingAdvancedOptions);
   }

   private void validateAndSaveOptions() {
      String errorMessage = validateOptions(false);
      if (errorMessage != null) {
         uiModel.showAlert(errorMessage, 2);
      } else {
         // When logged out, connection properties are always written, so pressing Login stores the
         // credentials; when logged in, they are written only if they changed.
         saveOptions(uiModel.getIsInLoggedOutState() || connectionPropertiesChanged());
      }
   }

   // null for OK, an error message if not
   private String validateOptions(boolean isBackPressed) {
      String passwordText = passwordTextWidget.getText().trim();
      // Credential checks are skipped only when leaving by back while logged out.
      if (!isBackPressed || !uiModel.getIsInLoggedOutState()) {
         if (ObjectUtil.isNullOrEmpty(usernameTextWidget.getText().trim())
               || ObjectUtil.isNullOrEmpty(passwordText)) {
            return "Enter your username and password.";
         }
         if (!ObjectUtil.isNullOrEmpty("")) {
            if (!passwordText.endsWith("")) {
               return "Invalid username or password.";
            }
         }
      }
      if (ObjectUtil.isNullOrEmpty(getServerName())) {
         // An empty name means either "Other" with nothing typed or a profile without a name, and
         // the message is picked to match.
         return getIsOtherServerSelected() ? "Enter a valid server name." : "Select a server to connect to.";
      }
      if ((!isBackPressed || !uiModel.getIsInLoggedOutState())
            && serversRequiringUsernameValidation.contains(getServerName().toLowerCase())) {
         String username = usernameTextWidget.getText().trim();
         // The username must pass the matcher's email-with-optional-role check; the message names
         // the app from the platform branding.
         if (!StringMatcher.isValidEmailWithOptionalRole(username)) {
            String message = new StringBuffer("Username must be the email address you used when signing up for ").append(
                  Platform.getInstance().getBranding().getAppName()).append(".").toString();
            return message;
         }
      }
      
      if (!getIsAnyServerSelected()) {
         return "Select a server to connect to.";
      }
      if (!validateNetworkProtocolForSelectedServer()) {
         return new StringBuffer("Select a network protocol supported by ").append(getServerName()).toString(); 
      }
      int refreshInterval;
      // Parse failures, including empty text, are reported as an invalid interval; only the
      // 30-minute lower bound is checked here, while the upper bound is only passed to the widget.
      try {
         refreshInterval = Integer.parseInt(maxRefreshPeriodTextWidget.getText());
      } catch (Exception ex) {
         return "Invalid refresh interval.";
      }
      if (refreshInterval < MIN_REFRESH_INTERVAL) {
         return "Invalid refresh interval: must be at least " + MIN_REFRESH_INTERVAL + " minutes.";
      }
      int backgroundResults;
      try {
         backgroundResults = Integer.parseInt(maxBackgroundResultsTextWidget.getText());
      } catch (Exception ex) {
         return "Invalid number of background results.";
      }
      // The count must lie in the range 0 to 50 inclusive.
      if (backgroundResults < MIN_BACKGROUND_RESULTS) {
         return "Invalid number of background results: must be at least " + MIN_BACKGROUND_RESULTS + " results.";
      }
      if (backgroundResults > MAX_BACKGROUND_RESULTS) {
         return "Invalid number of background results: must be at most " + MAX_BACKGROUND_RESULTS + " results.";
      }
      return null;
   }

   private boolean validateNetworkProtocolForSelectedServer() {
      // True when the selected protocol is among those offered for the current server name.
      String protocolOption = getSelectedProtocol();
      String[] protocolOptionsForSelectedServer = getProtocolEnumOptionsForSelectedServer();
      for (int i = 0; i < protocolOptionsForSelectedServer.length; i++) {
         if (protocolOption.equals(protocolOptionsForSelectedServer[i])) {
            return true;
         }
      }
      return false;
   }

   /**
    * Connection properties (credentials, server, protocol, and the derived dispatcher and proxy
    * URLs) are written only when includeConnectionProps is set. The other options are written
    * every time, and commit receives the same flag.
    */
   private void saveOptions(boolean includeConnectionProps) {
      if (includeConnectionProps) {
         optionsModel.setUsername(usernameTextWidget.getText().trim());
         String passwordText = passwordTextWidget.getText().trim();
         if (passwordText.endsWith("")) {
            passwordText = passwordText.substring(0, passwordText.length() - "".length());
         }
         optionsModel.setPassword(passwordText);
         optionsModel.setOtherServerName(otherServerTextWidget.getText().trim());
         boolean useSsl = getUseSsl();
         optionsModel.setUseSsl(useSsl);
         String selectedProtocol = getSelectedProtocol();
         // The protocol is stored by its human-readable name, and the connector switch below fires
         // only when it differs from the protocol shown when the frame opened.
         platformOptions.setNetworkProtocolFromHrName(selectedProtocol);
         if (!selectedProtocol.equals(initiallySelectedProtocol)) {
            Platform.getInstance().switchNetworkConnector();
         }
         String serverProfileKey = getSelectedServerKeyIfAny();
         optionsModel.setServerProfileKey(serverProfileKey);
         // Both URLs are derived from the resolved server name and from the SSL choice implied by
         // the selected protocol.
         optionsModel.setDispatcherUrl(AbstractUaConnectionProperties.getDefaultDispatcherUrlFor(getServerName(),
               useSsl));
         optionsModel.setProxyUrl(AbstractUaConnectionProperties.getDefaultProxyUrlFor(getServerName(), useSsl));
      }
      platformOptions.setBooleanOption("pollingEnabled", autoRefreshBooleanWidget
            .getIsChecked());
      platformOptions.setOption("maxPolling", maxRefreshPeriodTextWidget.getText());
      platformOptions.setOption("maxBackgroundResults", maxBackgroundResultsTextWidget
            .getText());
      platformOptions.setBooleanOption("stayInRam", runInBackgroundBooleanWidget
            .getIsChecked());
      platformOptions.setBooleanOption("trackLocation", enableLocationTrackingBooleanWidget
            .getIsChecked());
      platformOptions.setBooleanOption("refreshOnStart", refreshAtStartupBooleanWidget
            .getIsChecked());
      platformOptions.setBooleanOption("enableDiagnosticLogging", diagnosticLoggingBooleanWidget
            .getIsChecked());
      platformOptions.setBooleanOption("showAdvanced", isShowingAdvancedOptions);
      Platform.getInstance().setPlatformOptions(platformOptions);
      // Enum positions are stored as decimal strings, which optionsChanged compares as text.
      platformOptions.setOption("homeScreenLayoutStyle", String
            .valueOf(homeScreenStyleEnum.getSelectedOptionIndexIfAny()));
      platformOptions.setOption("viewRowStyle", String.valueOf(viewRowStyleEnum
            .getSelectedOptionIndexIfAny()));

      // The flag tells the model whether connection properties were part of this save.
      optionsModel.commit(includeConnectionProps);
   }

   private boolean connectionPropertiesChanged() {
      // Compares each connection field in the widgets with the model and returns true on any
      // difference. The protocol comparison uses the stored protocol for the SSL setting implied
      // by the current selection.
      boolean useSsl = getUseSsl();
      String passwordText = passwordTextWidget.getText().trim();
      if (passwordText.endsWith("")) {
         passwordText = passwordText.substring(0, passwordText.length() - "".length());
      }
      return !optionsModel.getUsername().equals(usernameTextWidget.getText().trim())
            || !optionsModel.getPassword().equals(passwordText)
            || optionsModel.isUseSsl() != useSsl
            || !optionsModel.getServerProfileKey().equals(getSelectedServerKeyIfAny())
            || !optionsModel.getOtherServerName().equals(getOtherServerName())
            || !platformOptions.getNetworkProtocolOption(useSsl).equals(getSelectedProtocol());
   }

   private boolean optionsChanged() {
      // Connection changes are checked first, then every other option against its stored value.
      // Numeric fields compare as raw text, so typing "060" against a stored "60" counts as a
      // change.
      return connectionPropertiesChanged()
            || platformOptions.getBooleanOption("pollingEnabled") != autoRefreshBooleanWidget
                  .getIsChecked()
            || !platformOptions.getOption("maxPolling").equals(
                  maxRefreshPeriodTextWidget.getText())
            || !platformOptions.getOption("maxBackgroundResults").equals(
                  maxBackgroundResultsTextWidget.getText())
            || platformOptions.getBooleanOption("stayInRam") != runInBackgroundBooleanWidget
                  .getIsChecked()
            || platformOptions.getBooleanOption("trackLocation") != enableLocationTrackingBooleanWidget
                  .getIsChecked()
            || platformOptions.getBooleanOption("refreshOnStart") != refreshAtStartupBooleanWidget
                  .getIsChecked()
            || platformOptions.getBooleanOption("enableDiagnosticLogging") != diagnosticLoggingBooleanWidget
                  .getIsChecked()
            || platformOptions.getBooleanOption("showAdvanced") != isShowingAdvancedOptions
            || !initiallySelectedProtocol.equals(getSelectedProtocol())
            || !platformOptions.getOption("homeScreenLayoutStyle").equals(
                  String.valueOf(homeScreenStyleEnum.getSelectedOptionIndexIfAny()))
            || !platformOptions.getOption("viewRowStyle").equals(
                  String.valueOf(viewRowStyleEnum.getSelectedOptionIndexIfAny()));
   }

   //
   // Member data
   //
   private static final boolean USE_SSL_DEFAULT = true;
   private final static String LOGIN_WIDGET_LABEL = "Login";
   /**
    * The refresh constants are in minutes; the maximum is 1440.
    */
   private final static long DEFAULT_REFRESH_INTERVAL = 60; // minutes
   private final static long MIN_REFRESH_INTERVAL = 30; // minutes
   private final static long MAX_REFRESH_INTERVAL = 24 * 60; // minutes
   private final static long MIN_BACKGROUND_RESULTS = 0;
   private final static long MAX_BACKGROUND_RESULTS = 50;
   private final OptionsUaFrameUiModel uiModel;
   private final OptionsUiModelImpl optionsModel;
   private final Options platformOptions;
   private final String[] supportedProtocols;
   private final Toolkit.Utils toolkitUtils;
   private final J2meHashSet serversRequiringUsernameValidation;
   private final Toolkit.Container mainContainer;
   private final Toolkit.Text usernameTextWidget;
   private final Toolkit.Text passwordTextWidget;
   private final Toolkit.Container connectionPropsContainer;
   private final Toolkit.Enum serverEnumWidget;
   private final Toolkit.Text otherServerTextWidget;
   private final Toolkit.Enum protocolEnumWidget;
   /**
    * The protocol shown when the frame was built; saves never update it.
    */
   private final String initiallySelectedProtocol;
   private final Toolkit.Checkbox autoRefreshBooleanWidget;
   private final Toolkit.Text maxRefreshPeriodTextWidget;
   private final Toolkit.Checkbox refreshAtStartupBooleanWidget;
   private final Toolkit.Checkbox runInBackgroundBooleanWidget;
   private final Toolkit.Checkbox enableLocationTrackingBooleanWidget;
   private final Toolkit.Checkbox diagnosticLoggingBooleanWidget;
   private final Toolkit.Text maxBackgroundResultsTextWidget;
   private final Toolkit.Container appearanceContainer;
   private final Toolkit.Enum homeScreenStyleEnum;
   private final Toolkit.Enum viewRowStyleEnum;
   private final Toolkit.Widget[] advancedOptionWidgets;
   private final Toolkit.Container loginButtonContainer;
   private final Toolkit.Container signUpWidget;
   /**
    * False until the constructor's first setDisplayedOptions call.
    */
   private boolean isShowingAdvancedOptions;

   //
   // Inner classes
   //
	private final class SetDisplayedOptionsAction implements Action {
		public void execute() {
			// Set the options to the opposite of what they currently are.
			setDisplayedOptions(!isShowingAdvancedOptions);
		}

		public int getPriorityIfAny() {
			return -1;
		}

		public String getIconNameIfAny() {
			return null;
		}

		/**
		 * Read after execute has run, so the label names the view the next press will switch to.
		 */
		public String getLabel() {
			return isShowingAdvancedOptions ? "Hide Advanced Options" : "Show Advanced Options";
		}
	}

	private final class SendDiagnosticLogsAction implements Action {
		public void execute() {
			uiModel.sendDiagnosticEmail();
		}

		public int getPriorityIfAny() {
			return -1;
		}

		public String getIconNameIfAny() {
			return null;
		}

		public String getLabel() {
			// The label includes the app name from the platform branding.
			return new StringBuffer("Send Diagnostics to ").append(Platform.getInstance().getBranding().getAppName()).toString();
		}
	}
	
   public class SignUpAction implements Action {

      public String getLabel() {
         return "Sign Up";
      }

      public String getIconNameIfAny() {
         return null;
      }

      public int getPriorityIfAny() {
         return -1;
      }

      public void execute() {
         // The sign-up itself is handled by the UI model.
         uiModel.signUp();
      }
   }

	private final class ServerDataChangeListener implements DataChangeListener {
		public void dataChanged() {
			// Order matters: first rebuild the connection block for the new server, then replace
			// the protocol options, because the domain filter depends on the server name.
			setOtherServerVisibility();
			protocolEnumWidget.setOptions(getProtocolEnumOptionsForSelectedServer());
		}
	}

	private final class ServerTextChangeListener implements DataChangeListener {
		public void dataChanged() {
			// Editing the "Other" server name can move it into or out of a filtered domain, so the
			// options are recomputed on each change.
			protocolEnumWidget.setOptions(getProtocolEnumOptionsForSelectedServer());
		}
	}

	/**
	 * Validates the data currently in the fields and, if valid, saves it.
	 */
	private final class SaveOptionsAction extends AbstractUpUaAction {
		SaveOptionsAction(String label) {
			super(label);
		}

		public void execute() {
			// The same path serves both the Login button and the Login frame action.
			validateAndSaveOptions();
		}
	}
	
	private static final class SignUpLabelSpec implements Toolkit.StringWidgetSpec {
      private final String label;

      private SignUpLabelSpec(String label) {
         this.label = label;
      }
      
      /**
       * The max chars and the default value both equal the label, so this read-only,
       * non-interactive field shows exactly the prompt.
       */
      public int getMaxChars() { return label.length(); }
      public boolean getIsInteractive() { return false; }
      public Action getInputReadingActionIfAny() { return null; }
      public String getLabel() { return label; }
      public NativeActionCallback getContextActionProvider() { return NativeActionCallback.FixedActionProvider.NO_ACTIONS; }
      public boolean getIsEditable() { return false; }
      public String getDefaultValue() { return label; }
      public boolean getIsSingleLine() { return false; }
      public boolean getIsEmail() { return false; }
      public boolean getIsPassword() { return false; }
      public boolean getIsDisableAutomaticInput() { return false; }
      public UiFieldFormatSpec getFormatSpecIfAny() { return null; }
   }
	
	private static final class SignUpButtonSpec implements Toolkit.ButtonWidgetSpec {

      private final UaTheme themeIfSet;
      private final String label;
      private final Action buttonAction;

      private SignUpButtonSpec(UaTheme themeIfSet, String label, Action buttonAction) {
         this.themeIfSet = themeIfSet;
         this.label = label;
         this.buttonAction = buttonAction;
      }
      
      public String getLabel() {
         return label;
      }

      public NativeActionCallback getContextActionProvider() {
         return NativeActionCallback.FixedActionProvider.NO_ACTIONS;
      }

      public boolean getIsEditable() {
         return false;
      }

      public Action getButtonAction() {
         return buttonAction;
      }

      public Toolkit.ButtonRenderer getButtonRenderer(Toolkit.ButtonState buttonState, UaThemeAttrs.ForButtonField buttonAttrs) {
         // A renderer is built on each call from the stored theme, the given state and attributes,
         // and the label.
         return ButtonRendererFactory.createDefaultButtonRenderer(themeIfSet, buttonState, buttonAttrs, getLabel());
      }
      
   }
	
}
