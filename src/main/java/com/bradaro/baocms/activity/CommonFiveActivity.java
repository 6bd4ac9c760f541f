/*
 * A screen with exactly CommonSixActivity's behaviour; its body adds nothing.
 */
package com.bradaro.baocms.activity;

public class CommonFiveActivity extends CommonSixActivity {}
