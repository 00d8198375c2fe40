/*
 * Lets a validator report each path it enters, with flags, and each violation it finds.
 */
package io.zerocopy.json.validator;

import java.util.List;

public interface ValidatorCallback {

    /**
     * Bit for the flags argument that marks a required path.
     */
    int FLAG_REQUIRED = 1;

    void onPathPushed(List<String> path, int flags);

    void onViolation(SchemaViolation violation);
}
