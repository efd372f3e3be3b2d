/* Stand-in for SkinsRestorer's SkinVariant: the arm model of a skin. */
package net.skinsrestorer.api.property;

public enum SkinVariant { CLASSIC, SLIM }
