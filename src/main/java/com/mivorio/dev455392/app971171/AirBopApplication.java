package com.mivorio.dev455392.app971171;

import android.app.Application;

/**
 * Base class of MivorioApplication. The push SDK it was named after is not part of the build, so
 * it adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
