/*
 * Empty package-private final class with no fields or methods.
 */
package com.jalrorel.game.artofwar2ol;

final class Placeholder {
}
