/*
 * Declares an empty class with no fields, constructors or methods.
 */
package de.bravotix.hexagonfight.game;

public class HexagonFightMaps {
}
