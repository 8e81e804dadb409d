package hydraulic.config

/** A config sets [key], which only exists from schema version [version] on. */
class UsingKeyFromFutureSchemaException(val key: String, val version: Int) :
    Exception("The key '$key' was introduced in schema version $version: raise the file's schema version to $version to use it.")
