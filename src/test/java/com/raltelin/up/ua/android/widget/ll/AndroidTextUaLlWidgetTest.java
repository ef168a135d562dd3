/*
 * Builds a real Android-backed toolkit around a Robolectric activity and then, in each test,
 * creates a form widget through `Toolkit.Utils`. It puts the widget into a root container, lays
 * that out and finds the `EditText` behind it. Text is delivered through the field's input
 * connection, the route a soft keyboard takes, and the widget's own text is compared with the
 * field's text.
 */
package com.raltelin.up.ua.android.widget.ll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.raltelin.up.ua.android.AbstractMainApplication;
import com.raltelin.up.ua.android.platform.AndroidUaHlWidgetToolkit;
import com.raltelin.up.ua.android.platform.AndroidUaLlUiPlatform;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.widget.NativeActionCallback;
import com.raltelin.up.ua.common.widget.theme.UaTheme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Form inputs made by the toolkit, typed into as a soft keyboard does.
 */
@RunWith(RobolectricTestRunner.class)
public final class AndroidTextUaLlWidgetTest {

    /**
     * Both fields are rebuilt in `setUp` before every test, so widgets from one test never share a
     * root with another's.
     */
    private Toolkit.Utils toolkitUtils;
    private Toolkit.RootContainer root;

    @Before
    public void setUp() {
        AbstractMainApplication app = (AbstractMainApplication) RuntimeEnvironment.getApplication();
        // The main activity is set before the platform and toolkit objects are created from the
        // app.
        app.setMainActivity(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        AndroidUaLlUiPlatform llUiPlatform = new AndroidUaLlUiPlatform(app);
        AndroidUaHlWidgetToolkit toolkit = new AndroidUaHlWidgetToolkit(app, llUiPlatform);
        // The theme is set on the toolkit before the root container or any widget is made.
        toolkit.setTheme(new UaTheme(llUiPlatform));
        toolkitUtils = new Toolkit.Utils(toolkit);
        root = toolkit.createRootContainer(new RootSpec());
    }

    @Test
    public void typedTextBecomesTheStringWidgetsValue() {
        // This call and the password field differ only in their sixth argument, false here and
        // true there, and only the password field is masked.
        Toolkit.Text user = toolkitUtils.createString("User", true, false, "", true, false, 40);
        EditText field = showAndFindField(user);

        // Committing through an `InputConnection` goes the way an input method does, rather than
        // through `setText`.
        field.onCreateInputConnection(new EditorInfo()).commitText("alice", 1);

        assertEquals("alice", user.getText());
    }

    @Test
    public void outOfRangeIntIsRefusedAndTheFieldShowsTheValueAgain() {
        // The widget starts at 5; the tests show 200 refused and 42 taken.
        Toolkit.Text count = toolkitUtils.createInt("Count", true, false, 5, 0, 150);
        EditText field = showAndFindField(count);

        // Selecting everything first makes the commit replace "5"; without it "200" would be
        // inserted at the cursor, giving text such as "2005".
        field.selectAll();
        field.onCreateInputConnection(new EditorInfo()).commitText("200", 1);
        assertEquals("5", count.getText());
        // The refusal resets the visible field as well, not only the widget's value.
        assertEquals("5", field.getText().toString());

        field.selectAll();
        field.onCreateInputConnection(new EditorInfo()).commitText("42", 1);
        assertEquals("42", count.getText());
    }

    @Test
    public void passwordInputIsMasked() {
        EditText field = showAndFindField(toolkitUtils.createString("Password", true, false, "", true, true, 40));

        // Masks out the variation bits of the input type so that only the password variation is
        // compared.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertTrue(field.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
    }

    /**
     * The widget is added, the root is put on screen and given a 480 by 800 size, and only then is
     * its view tree searched.
     */
    private EditText showAndFindField(Toolkit.Widget widget) {
        root.addWidget(widget);
        root.setOnScreen(true);
        root.setBounds(0, 0, 480, 800);
        // Depth-first search from the root's Android view; it yields null if no `EditText` is
        // found.
        return findEditText(((AndroidUaLlWidget) root.getLlContainerWidget()).getAndroidView());
    }

    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A root spec with no layout algorithm, no context actions and no label, marked editable.
     */
    static final class RootSpec implements Toolkit.ContainerWidgetSpec {
        public Toolkit.Container.LayoutAlgorithm getLayoutAlgorithmIfAny() { return null; }
        public NativeActionCallback getContextActionProvider() { return NativeActionCallback.FixedActionProvider.NO_ACTIONS; }
        public boolean getIsEditable() { return true; }
        public String getLabel() { return null; }
    }
}
