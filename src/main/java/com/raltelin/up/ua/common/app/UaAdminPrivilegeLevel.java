/*
 * Fixed set of four administrator privilege levels, ranked None, Domain, Account, System by an
 * integer ordinal. The constructor is private, so the four constants are the only instances, and
 * isAtLeast compares their ordinals.
 */
package com.raltelin.up.ua.common.app;

/**
 * Represents a level of administrator privilege.
 */
public final class UaAdminPrivilegeLevel {
    
    /**
     * The ordinals set the ranking and are also the numeric codes fromString accepts.
     */
    private static final int ORDINAL__NONE = 0;
    private static final int ORDINAL__DOMAIN = 1;
    private static final int ORDINAL__ACCOUNT = 2;
    private static final int ORDINAL__SYSTEM = 3;
            
    public static final UaAdminPrivilegeLevel NONE = new UaAdminPrivilegeLevel(ORDINAL__NONE, "None");
    public static final UaAdminPrivilegeLevel DOMAIN = new UaAdminPrivilegeLevel(ORDINAL__DOMAIN, "Domain");
    public static final UaAdminPrivilegeLevel ACCOUNT = new UaAdminPrivilegeLevel(ORDINAL__ACCOUNT, "Account");
    public static final UaAdminPrivilegeLevel SYSTEM = new UaAdminPrivilegeLevel(ORDINAL__SYSTEM, "System");
    
    
    private final String stringValue;
    private final int ordinal;
    
    private UaAdminPrivilegeLevel(int ordinal, String stringValue) {
        this.ordinal = ordinal;
        this.stringValue = stringValue;
    }
    
    /**
     * @returns true if this level offers the same or more privilege than 
     *  the given level, false otherwise.
     */
    public boolean isAtLeast(UaAdminPrivilegeLevel otherLevel) {
        // Example: ACCOUNT.isAtLeast(DOMAIN) checks 1 <= 2 and is true; DOMAIN.isAtLeast(SYSTEM)
        // checks 3 <= 1 and is false. A null argument throws NullPointerException.
        return otherLevel.ordinal <= this.ordinal;
    }
    
    
    public String toString() {
        return this.stringValue;
    }
    
    
    /**
     * Expects the decimal ordinal, such as "2" for ACCOUNT, not the name toString returns.
     * Non-numeric input throws NumberFormatException from parseInt; a number outside 0 to 3 throws
     * IllegalArgumentException.
     */
    public static UaAdminPrivilegeLevel fromString(String adminStatus) {
        final int ordinal = Integer.parseInt(adminStatus);
        final UaAdminPrivilegeLevel result;
        switch (ordinal) {
            case ORDINAL__SYSTEM:
                result = SYSTEM;
                break;
            case ORDINAL__ACCOUNT:
                result = ACCOUNT;
                break;
            case ORDINAL__DOMAIN:
                result = DOMAIN;
                break;
            case ORDINAL__NONE:
                result = NONE;
                break;
            default:
                throw new IllegalArgumentException("Unknown admin privilege level.");
        }
        return result;
    }
}
