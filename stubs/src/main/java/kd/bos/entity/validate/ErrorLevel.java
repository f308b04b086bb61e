// Stand-in for the host framework (kd.bos): the level of a validation message.
package kd.bos.entity.validate;

/**
 * Error stops the bill; Warning only informs (unless the validator asks for confirmation).
 */
public enum ErrorLevel {
    Warning,
    Error
}
