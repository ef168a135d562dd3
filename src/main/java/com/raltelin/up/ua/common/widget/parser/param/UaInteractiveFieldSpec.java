/*
 * Immutable value holding the post-back mechanism id, the field paths an interactive field uses
 * for its allowed values, enablement and identifier, and whether an edit triggers a post-back.
 * Only the identifier path is checked at construction.
 */
package com.raltelin.up.ua.common.widget.parser.param;

public final class UaInteractiveFieldSpec 
{
    private final String postBackMechanismId;
    private final int allowedValuesFieldPathIfAny;
    private final int enablementFieldPathIfAny;
    private final int interactiveFieldIdentifierFieldPath;
    private final boolean isEditTriggersPostBack;
    
    public UaInteractiveFieldSpec(String postBackMechanismId, int allowedValuesFieldPathIfAny,
            int enablementFieldPathIfAny, int interactiveFieldIdentifierFieldPath,
            boolean isEditTriggersPostBack)
    {
        // The identifier path must be zero or more; the two paths named IfAny and the mechanism id
        // are stored without any check.
        if (interactiveFieldIdentifierFieldPath < 0)
        {
            throw new IllegalArgumentException();
        }
        this.postBackMechanismId = postBackMechanismId;
        this.allowedValuesFieldPathIfAny = allowedValuesFieldPathIfAny;
        this.enablementFieldPathIfAny = enablementFieldPathIfAny;
        this.interactiveFieldIdentifierFieldPath = interactiveFieldIdentifierFieldPath;
        this.isEditTriggersPostBack = isEditTriggersPostBack;
    }
    
    public String getPostBackMechanismId()
    {
        return this.postBackMechanismId;
    }
    
    public int getAllowedValuesFieldPathIfAny()
    {
        return this.allowedValuesFieldPathIfAny;
    }
    
    public int getEnablementFieldPathIfAny()
    {
        return this.enablementFieldPathIfAny;
    }
    
    public int getFieldIdFieldPath()
    {
        return this.interactiveFieldIdentifierFieldPath; 
    }
    
    public boolean getIsEditTriggersPostBack()
    {
        return this.isEditTriggersPostBack;
    }
}
