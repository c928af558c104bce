/*
 * Stand-in for the document server's client API: a schema type (only passed as null by the wiki).
 * Written from the wiki's calls; holds only the members the wiki uses.
 */
package com.sytavia.sedna.client.model;

public class SchemaType {
}
