/*
 * Kinds of input checked by AppUtils.matchesKind: email, phone, URL.
 */
package com.renvenex.romance;

enum ValidationType {
    correo, tel, url
}
