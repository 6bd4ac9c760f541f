/*
 * A screen with exactly CommonThirdActivity's behaviour; its body adds nothing.
 */
package com.bradaro.baocms.activity;

public class CommonFirstActivity extends CommonThirdActivity {}
