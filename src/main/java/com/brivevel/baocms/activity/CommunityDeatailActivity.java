/*
 * A screen with exactly CommunityActivity's behaviour; its body adds nothing.
 */
package com.brivevel.baocms.activity;

public class CommunityDeatailActivity extends CommunityActivity {}
