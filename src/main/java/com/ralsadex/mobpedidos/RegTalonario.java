/*
 * Plain record of comprob, talonario and proximo, held in RemoteParam.talonarios.
 */
package com.ralsadex.mobpedidos;

class RegTalonario {
    String comprob = "";
    int talonario = 0;
    int proximo = 0;
}
