/*
 * A screen with exactly CommonThirdActivity's behaviour; its body adds nothing.
 */
package com.talderel.baocms.activity;

public class CommonFirstActivity extends CommonThirdActivity {}
