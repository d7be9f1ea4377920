/*
 * Entry point that only prints a one-line description of the module.
 */
package ru.elteza.ae3mod.ftplibrary;

final class Main {
	public static final void main(final String[] args) {

		System.out.println("AE3 MODULE FTPLIBRARY: ftp utilities and basic api.");
	}
}
