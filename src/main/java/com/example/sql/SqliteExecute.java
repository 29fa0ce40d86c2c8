/*
 * Empty class whose only member is a no-argument constructor that does nothing.
 */
package com.example.sql;

public class SqliteExecute {

	public SqliteExecute(){
	}
}
