/*
 * Carries the action code that Utils.doBtnAction matches against.
 */
package com.brivafen.wrap.config;

public class ButtonItem {
    public String action;
}
