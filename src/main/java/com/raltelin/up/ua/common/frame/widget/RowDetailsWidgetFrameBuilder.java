/*
 * Builds a read-only details view of a single row. It adds one widget per column, chosen by the
 * type of that column's data source, and then a horizontal strip of buttons for the row's actions.
 * Media columns become either an image loaded from a URL or a signature widget. Widget columns
 * whose value contains "|||" are split into a text field followed by an image; other widget
 * columns become a text field without a format spec. Every remaining column becomes a text field
 * that carries the column's format spec.
 */
package com.raltelin.up.ua.common.frame.widget;

import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.app.RowDetailsUiModel;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.table.UaTableModel;
import com.raltelin.up.ua.common.widget.table.UaTableModelImpl;
import com.raltelin.up.uit.api.UiFieldFormatSpec;

public final class RowDetailsWidgetFrameBuilder {

	public static void populateContainer (final RowDetailsUiModel rowDetailsModel,
                                      final Toolkit toolkit,
                                      final Toolkit.Container container) {

		final Toolkit.Utils toolkitUtils = new Toolkit.Utils (toolkit);

        final int columnCount = rowDetailsModel.getColumnCount();

        for (int i = 0;  i < columnCount;  i++) {

            // Name and value are trimmed before use, so a null name or value from the model throws
            // NullPointerException here.
            final String label = rowDetailsModel.getColumnName(i).trim();
            final String value = rowDetailsModel.getColumnValue(i).trim();
            final UaTableModel.ColDataSource dataSource = rowDetailsModel.getColDataSource(i);
            final UiFieldFormatSpec formatSpec = rowDetailsModel.getColumnFormatSpec(i);
            // This reference is captured by the anonymous widget specs below.
            final UiFieldFormatSpec finalColumnFormatSpecIfAny = formatSpec;

            Toolkit.Widget tkWidget = null;

            if (dataSource instanceof UaTableModelImpl.MediaColDataSource) {

                UaTableModelImpl.MediaColDataSource mediaDataSource = (UaTableModelImpl.MediaColDataSource)dataSource;

                // For a URL the value is the image address; otherwise the value becomes the
                // signature widget's default content.
                if (mediaDataSource.getIsUrl()) {
                    // The image spec carries the column label and format spec, is not editable and
                    // offers no context actions.
                    final Toolkit.Image imageWidget = toolkitUtils.getToolkit().createUrlImage (
                        new Toolkit.ImageWidgetSpec() {


						@Override
						public String getLabel() {
							return label;
						}

						@Override
						public NativeActionCallback getContextActionProvider() {
							return NativeActionCallback.FixedActionProvider.NO_ACTIONS;
						}

						@Override
						public boolean getIsEditable() {
							return false;
						}

						@Override
						public UiFieldFormatSpec getFormatSpecIfAny() {
							return finalColumnFormatSpecIfAny;
						}
                    
				});

                    imageWidget.loadImageFromUrl (value);
                    tkWidget = imageWidget;
                }

                else {

                    // The signature spec is not editable, not interactive and multi-line, allows
                    // up to 5000 characters and starts with the column value.
                    tkWidget = toolkitUtils.getToolkit().createSignature (
                        new Toolkit.StringWidgetSpec() {
			
						@Override
						public String getLabel() {
							return label;
						}
			
						@Override
						public boolean getIsEditable() {
							return false;
						}
			
						@Override
						public NativeActionCallback getContextActionProvider() {
							return NativeActionCallback.FixedActionProvider.NO_ACTIONS;
						}
			
						@Override
						public int getMaxChars() {
							return 5000;
						}
			
						@Override
						public boolean getIsInteractive() {
							return false;
						}
			
						@Override
						public Action getInputReadingActionIfAny() {
							return null;
						}
			
						@Override
						public boolean getIsSingleLine() {
							return false;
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
						public boolean getIsDisableAutomaticInput() {
							return false;
						}
			
						@Override
						public String getDefaultValue() {
							return value;
						}
			
						@Override
						public UiFieldFormatSpec getFormatSpecIfAny() {
							return finalColumnFormatSpecIfAny;
						}
                	});
                }
            }

            else if (dataSource instanceof UaTableModelImpl.WidgetColDataSource) {

            	// In a value such as "Label|||path/pic.png" the separator index is 5, so the text
            	// is "Label" and the image URL is "path/pic.png".
            	final int extensionModeSeparatorIndex = value.indexOf ("|||");

                if (extensionModeSeparatorIndex > -1) {
                    final String _value = value.substring (0, extensionModeSeparatorIndex);

                    // This call uses the same arguments as the default case below, except that it
                    // passes null where that case passes the column's format spec.
                    tkWidget = toolkitUtils.createString (label,
                                                          false,
                                                          false,
                                                          _value,
                                                          false, 
                                                          false,
                                                          false, 
                                                          1024,
                                                          false,
                                                          rowDetailsModel.getActionProviderForColumn (i),
                                                          null);
                    // The text field is added here, because tkWidget is then replaced by the
                    // image, which the shared add at the end of the loop appends after it.
                    container.addWidget (tkWidget);

                    final String imageUrl = value.substring (extensionModeSeparatorIndex + "|||".length());

                    // The image gets an empty label and no format spec, since the text field above
                    // already shows the label.
                    final Toolkit.Image imageWidget = toolkitUtils.getToolkit().createUrlImage (
                        new Toolkit.ImageWidgetSpec() {

							
							@Override
							public String getLabel() {
								return "";
							}
							
							@Override
							public NativeActionCallback getContextActionProvider() {
								return NativeActionCallback.FixedActionProvider.NO_ACTIONS;
							}
							
							@Override
							public boolean getIsEditable() {
								return false;
							}
							
							@Override
							public UiFieldFormatSpec getFormatSpecIfAny() {
								return null;
							}
						});

                    imageWidget.loadImageFromUrl (imageUrl);
                    tkWidget = imageWidget;
                }

                else {

                    // Without a separator the whole value is shown as text, again without the
                    // format spec.
                    tkWidget = toolkitUtils.createString (label,
                                                          false,
                                                          false,
                                                          value,
                                                          false, 
                                                          false,
                                                          false, 
                                                          1024,
                                                          false,
                                                          rowDetailsModel.getActionProviderForColumn (i),
                                                          null);
                }
            }

            else {

                // This is the default for any other data source type, including null, since
                // instanceof is false for null.
                tkWidget = toolkitUtils.createString (label,
                                                      false,
                                                      false,
                                                      value,
                                                      false, 
                                                      false,
                                                      false, 
                                                      1024,
                                                      false,
                                                      rowDetailsModel.getActionProviderForColumn (i),
                                                      formatSpec);
            }

            // Every branch assigns tkWidget, so each column adds exactly one widget here; split
            // widget columns also add the extra text field above.
            container.addWidget (tkWidget);
        }

        // The buttons are added after all the column widgets, so they appear below the details.
        RowDetailsWidgetFrameBuilder.addButtonsForActions (container, rowDetailsModel.getActionsOnRows (), toolkit);
    }


    /**
     * The button strip is attached to the container before any buttons are created, and each
     * action becomes a button labelled with its own label. An empty array still adds an empty
     * strip, while a null array throws NullPointerException at the loop.
     */
    public static void addButtonsForActions (final Toolkit.Container containerWidget, final Action[] actions, final Toolkit toolkit) {

        final Toolkit.Utils utils = new Toolkit.Utils (toolkit);

        final Toolkit.DefaultContainerSpec buttonContainerSpec =
            new Toolkit.DefaultContainerSpec (null, null, utils.createHorizontalLayout (true /* fitvert */));
        final Toolkit.Container buttonContainer = toolkit.createContainer (buttonContainerSpec);
        containerWidget.addWidget (buttonContainer);

        for (int i = 0 ; i < actions.length ; i++) {
            final Toolkit.Button widget = utils.createButton (actions[i].getLabel(), actions[i]);
            buttonContainer.addWidget (widget);
        }
    }
}
