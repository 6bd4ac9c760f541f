/*
 * A screen with exactly CommonSixActivity's behaviour; its body adds nothing.
 */
package com.talderel.baocms.activity;

public class CommonFourActivity extends CommonSixActivity {}
