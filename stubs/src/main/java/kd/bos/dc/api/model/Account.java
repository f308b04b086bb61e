// Stand-in for the host framework (kd.bos): a data-center account (tenant); the module only passes it on.
package kd.bos.dc.api.model;

/**
 * A tenant account. The module reads nothing from it; it only hands it to the database helpers.
 */
public class Account {
}
