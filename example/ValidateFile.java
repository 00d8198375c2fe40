/*
 * Reads a schema file and a value file with the shared object mapper, validates the value against
 * that schema and prints each collected violation as "property: message". Validation errors are
 * reported as printed lines, while unreadable files and schema errors end the program with an
 * exception.
 */
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;

import io.zerocopy.json.schema.SchemaUtils;
import io.zerocopy.json.schema.document.SchemaReference;
import io.zerocopy.json.validator.SchemaViolation;
import io.zerocopy.json.validator.Validator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Validates a JSON value file against a schema file and prints one line per violation:
 * java ValidateFile.java SCHEMA_FILE VALUE_FILE
 */
public class ValidateFile {
    public static void main(String[] args) throws Exception {
        // The first argument is the schema and the second is the value; a missing argument throws
        // ArrayIndexOutOfBoundsException.
        JsonNode schema = SchemaUtils.OBJECT_MAPPER.readTree(new File(args[0]));
        JsonNode value = SchemaUtils.OBJECT_MAPPER.readTree(new File(args[1]));

        List<SchemaViolation> violations = new ArrayList<>();
        // The schema is passed as both the document root and the schema node, with an empty
        // pointer, because it is the top-level schema of its own file.
        new Validator().validate(violations, new SchemaReference(schema, JsonPointer.empty(), schema), value);
        for (SchemaViolation violation : violations)
            System.out.println(violation.getProperty() + ": " + violation.getMessage());
    }
}
