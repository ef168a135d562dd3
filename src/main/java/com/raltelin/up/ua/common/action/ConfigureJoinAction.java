/*
 * Declares an empty final class with no members or behavior.
 */
package com.raltelin.up.ua.common.action;

public final class ConfigureJoinAction
{
}
