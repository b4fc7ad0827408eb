/*
 * Empty final class with no fields, methods or behaviour.
 */
package com.mivorio.dev455392.app971171;

public final class Placeholder {}
