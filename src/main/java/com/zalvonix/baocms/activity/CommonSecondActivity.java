/*
 * A screen with exactly CommonThirdActivity's behaviour; its body adds nothing.
 */
package com.zalvonix.baocms.activity;

public class CommonSecondActivity extends CommonThirdActivity {}
