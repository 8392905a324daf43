/*
 * Names of theme colors, used here with AppUtils.resolveColor lookups.
 */
package com.renvenex.romance;

enum ThemeColor {
    primaryDark, primary, acent, ventana, primario, primarioInv, secundario, secundarioInv, terciario, terciarioInv, fondoSecundario, fondoTerciario, fondoRepro, grisMedio, error
}
