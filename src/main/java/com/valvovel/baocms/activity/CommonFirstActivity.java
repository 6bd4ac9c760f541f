/*
 * A screen with exactly CommonThirdActivity's behaviour; its body adds nothing.
 */
package com.valvovel.baocms.activity;

public class CommonFirstActivity extends CommonThirdActivity {}
