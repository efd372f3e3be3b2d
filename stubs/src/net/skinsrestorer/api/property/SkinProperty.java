/* Stand-in for SkinsRestorer's SkinProperty: a textures property value (Base64 JSON) and its signature. */
package net.skinsrestorer.api.property;

public record SkinProperty(String getValue, String getSignature) {
    public static SkinProperty of(String value, String signature) { return new SkinProperty(value, signature); }
}
