/*
 * Stand-in for the game engine's player activity, which is not part of this code and is not
 * rebuilt: a plain Activity that the launch gate can start.
 */
package com.obvifen.x3dgame;

import android.app.Activity;

public class MainActivity extends Activity {
}
