package com.dorsazo.server.ui;

import rotation.BaseRotateActivity;

/**
 * Empty subclass; only the class name sets it apart from the other rotate activities.
 */
public final class RotateActivity$RotateReverseLandscapeActivity extends BaseRotateActivity {
}
