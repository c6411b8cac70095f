package com.dorsazo.server.ui;

import rotation.BaseRotateActivity;

/**
 * Empty subclass; all behaviour comes from BaseRotateActivity.
 */
public final class RotateActivity$RotateReversePortraitActivity extends BaseRotateActivity {
}
