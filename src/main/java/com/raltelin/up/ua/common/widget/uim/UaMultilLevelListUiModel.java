/*
 * Describes a list whose rows the view reads one at a time into a RowInfo that the caller
 * supplies, so one holder can be refilled for each row instead of a new object per row. The model
 * also tracks the selected row, handles the Enter key, and reports content changes through the
 * Listener given to setListener.
 */
package com.raltelin.up.ua.common.widget.uim;

public interface UaMultilLevelListUiModel
{
    public final static class RowInfo
    {
        public int getLevelIfSet ()
        {
            return indentLevelIfSet;
        }

        public int getColorIndexIfSet ()
        {
            return backgroundColorIndexIfSet;
        }

        public String getBackgroundImageNameIfAny ()
        {
            return backgroundImageNameIfAny;
        }

        public String getTextIfAny ()
        {
            return textIfAny;
        }

        public String getIconFileNameIfAny ()
        {
            return iconFileNameIfAny;
        }

        public void setIndentLevel (int levelIfSet)
        {
            this.indentLevelIfSet = levelIfSet;
        }

        public void setTextIfAny (String textIfAny)
        {
            this.textIfAny = textIfAny;
        }

        public void setIconFileName (String iconFileNameIfAny)
        {
            this.iconFileNameIfAny = iconFileNameIfAny;
        }

        public void setBackgroundColorIndex (int backgroundColorIndex)
        {
            this.backgroundColorIndexIfSet = backgroundColorIndex;
        }

        public void setBackgroundImageNameIfAny (String backgroundImageName)
        {
            this.backgroundImageNameIfAny = backgroundImageName;
        }

        /**
         * Resets every field so that a reused holder carries nothing over from the previous row.
         * Text becomes an empty string, while the icon and background image names become null.
         */
        public void clear ()
        {
            textIfAny = "";
            backgroundColorIndexIfSet = 0;
            iconFileNameIfAny = null;
            backgroundImageNameIfAny = null;
            indentLevelIfSet = 0;
        }

        int indentLevelIfSet;                       // Starts at zero
        String textIfAny;
        String iconFileNameIfAny;
        int backgroundColorIndexIfSet;
        String backgroundImageNameIfAny;
    }


    int getNumRows ();

    int getSelectRowIndex ();

    /**
     * Writes the row's data into rowInfoOut in place rather than returning a new object; callers
     * can clear and reuse one instance across rows.
     */
    void getRowInfo (int rowIndex, RowInfo rowInfoOut);

    boolean handleEnterPressed ();

    void setSelectedRowIndex (int rowIndex);

    void setListener (Listener listener);


    interface Listener
    {
        void listContentsChanged ();
    }
}
