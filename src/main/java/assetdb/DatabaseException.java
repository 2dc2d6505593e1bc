/*
 * Carries a message-only runtime error for database setup failures, such as a missing asset.
 */
package assetdb;

/**
 * Unchecked, so that a failed copy from assets reaches whoever opened the database.
 */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
