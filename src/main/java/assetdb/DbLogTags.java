/*
 * Exposes one constant tag string so log lines share a single label.
 */
package assetdb;

/**
 * Log tag of the asset database copy.
 */
public final class DbLogTags {
    public static final String TAG = "AssetDatabase";
}
