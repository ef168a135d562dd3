/*
 * Holds a combo box's label, choices and selected index. The index is kept no larger than the last
 * choice, and the selected string is carried over when the choices are replaced.
 */
package com.raltelin.up.ua.common.app;

import com.raltelin.util.j2me.J2meArrayUtils;

/**
 * The UI model of a combo box.
 */
public final class ComboBoxUiModel
{

    private final String label;

    private String[] choices = new String[0];

    private int selectionIndexIfAny;

    public ComboBoxUiModel( final String label, final String[] choices, final int selectionIndexIfAny )
    {
        this.label = label != null ? label : "";
        this.choices = choices != null ? choices : new String[0];
        // The index is capped at choices.length - 1 but never raised: an index of 5 with 3 choices
        // becomes 2, with no choices any index becomes -1, and a negative index stays as given.
        this.selectionIndexIfAny = Math.min( selectionIndexIfAny, this.choices.length - 1 );
    }

    public ComboBoxUiModel( final String label )
    {
        this( label, new String[0], -1 );
    }

    public String getLabel()
    {
        return label;
    }

    public String[] getChoices()
    {
        return choices;
    }

    public int getSelectionIndexIfAny()
    {
        return selectionIndexIfAny;
    }

    public void setChoices( final String[] newChoices )
    {
        final String[] useNewChoices = ( newChoices != null ? newChoices : new String[0] );
        // The selected string is read from the old array before it is replaced. It is then looked
        // up in the new array by linear search, so a selection of "B" in {A, B} becomes index 0
        // after changing to {B, C}.
        final String selStringIfAny = ( selectionIndexIfAny >= 0 ? choices[selectionIndexIfAny] : null );
        this.choices = useNewChoices;
        this.selectionIndexIfAny = ( selStringIfAny != null ? J2meArrayUtils.searchLinear( choices, selStringIfAny ) : -1 );
    }

    public void setSelectedIndex( final int selectedIndex )
    {
        selectionIndexIfAny = Math.min( selectedIndex, choices.length - 1 );
    }

    public static ComboBoxUiModel[] cloneArray( final ComboBoxUiModel[] models )
    {
        final ComboBoxUiModel[] out;
        if( models == null ) {
            out = null;
        } else {
            out = new ComboBoxUiModel[models.length];
            // Shallow copy: the new array holds the same model objects, not new ones.
            System.arraycopy( models, 0, out, 0, models.length );
        }
        return out;
    }

}
