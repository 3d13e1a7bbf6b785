package org.belrito.iris.datamodel.db;

/** A contact group. */
public class GroupData {
}
