/*
 * Playback states, from connecting through playing to finished or error.
 */
package com.renvenex.romance;

enum PlayerState {
    conectando, almacenando, reproduciendo, pausado, desconectado, finalizado, error
}
