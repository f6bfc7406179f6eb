/*
 * Fills a plain-text template with field values to build a printable document. Template lines are
 * collected with addLine and values with addValue, then printTyp rebuilds the output from scratch,
 * replacing each @key in a line with its value, padded or right-aligned to the key's width. Values
 * with id 0 fill lines outside detail blocks. A block opened by an @DETALLE line and closed by
 * @FINDETALLE is repeated once per row of the values whose id matches the block. ALine is the
 * working line shared by the substitution helpers, which read and rewrite it in place.
 */
package com.ralsadex.lib;

import android.util.Log;

import java.util.ArrayList;

public class Typs {
    /**
     * One value to substitute: id selects the detail block it belongs to (0 for lines outside any
     * block), and row groups the values printed on the same card.
     */
    private class FCampo{
        int id;
        int row;
        String Nombre;
        Object Valor;
        public FCampo() {
        }

        /**
         * Only String, Double and Integer values produce text; any other type, including null,
         * substitutes as an empty string.
         */
        public String getValor() {
            if (Valor instanceof String )  return (String) Valor;
            if (Valor instanceof Double )  return Double.toString( (Double) Valor);
            if (Valor instanceof Integer)  return Integer.toString( (Integer) Valor);

            return "";
        }

        public int getSize(){
            if (Valor instanceof String )  return ((String) Valor).length();
            return 0;
        }
    }

    /**
     * Kept in insertion order, which parseTyp depends on: the values of one detail block must form
     * a contiguous run ordered by row.
     */
    private final ArrayList<FCampo> FCampos = new ArrayList<FCampo>();
    private final ArrayList<String> FTyp = new ArrayList<String>();
    private ArrayList<String> FDoc;
    /**
     * Line being edited by ReplaceItem and ReplaceKey; callers load it before a replacement and
     * read the result back from it afterwards.
     */
    private String ALine = "";

    public void clearValues(){
        FCampos.clear();
    }
    public void addLine(String line){
        FTyp.add(line);
    }

    public void addValue(String key, Object value){
        addValue(0,0, key,value);
    }

    public void addValue(int id, int row, String key, Object value){
        FCampo campo = new FCampo();
        campo.id = id;
        campo.row = row;
        campo.Nombre = key;
        campo.Valor = value;
        FCampos.add(campo);
    }

    public void debug(){
        for (int i = 0; i < FCampos.size(); i++){
            FCampo campo = FCampos.get(i);
            Log.e("TYPS", "" + campo.id +"-"+ campo.row +"-"+ campo.Nombre +"-"+campo.getValor());
        }
    }

    /**************************************************************************************/
    private void ReplaceKey(String FKey, String FVal, boolean forceReplaceAsString, int FDesde){

        int nPos, i;
        int FLenKey;
        boolean EsNumerico;

        // Handles the first occurrence of FKey at or after FDesde and rewrites ALine in place.
        nPos = ALine.indexOf(FKey, FDesde);
        if(nPos==-1) return;

        FLenKey = FKey.length() + nPos;
        if (FLenKey < ALine.length() ) {
            // A letter right after the match means the line holds a longer key, such as @NOMBRE
            // when looking for @NOM, so that occurrence is left untouched.
            if (( ALine.charAt(FLenKey) >= 'A' && ALine.charAt(FLenKey) <= 'Z') || (ALine.charAt(FLenKey) >= 'a' && ALine.charAt(FLenKey) <= 'z') ) return;
        }

        if (FLenKey < ALine.length()) {
            do {
                // Digits, dots and colons after the key form a format suffix; they are absorbed
                // into FKey so the whole suffix is overwritten and counts toward the field width.
                if ( ".:0123456789".indexOf( ALine.charAt( FLenKey ) ) >= 0) {  //Actualiza Largo
                    FLenKey++;
                    FKey += ALine.charAt( FLenKey - 1 );
                } else break;

            } while (FLenKey < ALine.length());
        }

        // A value counts as numeric only when Double.parseDouble accepts it and
        // forceReplaceAsString is false; only numeric values get width formatting below.
        if (forceReplaceAsString!=true)
            try {
                Double.parseDouble(FVal);
                EsNumerico = true;
            } catch ( Exception ex){
                EsNumerico = false;
            }
        else EsNumerico = false;

        // Suffix ":w" gives a width and ":w.d" a width plus decimals; for @TOT:8.2 the width is 8
        // and decimals 2, so a 5-character formatted number gets 3 leading spaces.
        i = FKey.indexOf(':');
        if (i>=0) {
            int FAnchoCampo = 0;
            int FDecimales = 0;

            if (FKey.indexOf('.')==-1) {
                FAnchoCampo = Integer.parseInt( FKey.substring(i+1) );
            } else {
                String[] vals = FKey.substring(i+1).split("\\.");
                FAnchoCampo = Integer.parseInt(vals[0]);
                FDecimales = Integer.parseInt(vals[1]);
            }

            if (EsNumerico){
                String valueNumber = Utiles.FormatoMoneda( Double.parseDouble(FVal),FDecimales);
                FVal = Utiles.StringOfChar(' ', (FAnchoCampo - valueNumber.length())) + valueNumber;
            }

        }

        // Short values are right-padded to the key length so text after the key keeps its column;
        // "Ana" for "@NOM" becomes "Ana ".
        if (FKey.length()>FVal.length()) {
            FVal = FVal + Utiles.StringOfChar(' ', FKey.length() - FVal.length()) ;
        }

        // The value overwrites as many characters as it is long rather than being inserted: "@NOM
        // X" becomes "Ana   X", and a value longer than the key overwrites the text after it.
        ALine = ALine.substring(0,nPos) + FVal + (
                (FVal.length() + nPos) < ALine.length() ?    ALine.substring(nPos+FVal.length()) : "");
    }

    /**
     * Replaces every occurrence of Item in ALine, adding the leading @ when missing; returns false
     * only for an empty line or item.
     */
    private boolean ReplaceItem(String Item, String Valor, Integer size, boolean forceReplaceAsString){
        if (Item.indexOf('@')==-1) Item = "@" + Item;
        if (ALine.length()==0 || Item.length()==0) return false;

        int pos = 0;
        pos = ALine.indexOf(Item);
        while (pos>=0) {
            // Passing the hit position makes ReplaceKey act on this occurrence rather than the
            // first one in the line.
            ReplaceKey(Item, Valor, forceReplaceAsString, pos);
            pos = ALine.indexOf(Item, pos + Item.length());
        }

        return true;
    }

    /**
     * Walks FTyp once, building FDoc fresh on each call: ordinary lines get the id 0 values and
     * are copied, detail blocks are expanded per row, and the marker lines themselves are never
     * copied.
     */
    private void parseTyp(){
        boolean agregarLinea;
        boolean ok;
        boolean enDetalle;

        String[] vals;
        int j, k, l, n, fin, idtyp, ntimes, nlineas;
        FDoc = new ArrayList<String>();

        j = 0;
        enDetalle = false;

        do {
            ALine = FTyp.get(j);
            if (ALine.indexOf("@DETALLE") >= 0) {
                // The marker suffix is "id" or "id.times": "@DETALLE:2.5" gives idtyp 2 and ntimes
                // 5, while "@DETALLE:2" leaves ntimes at -1 so no filler lines are added.
                k = ALine.indexOf(':');
                n = ALine.indexOf('.');
                if (n == -1) {
                    idtyp = Integer.parseInt(ALine.substring(k + 1));
                    ntimes = -1;
                } else {
                    vals = ALine.substring(k + 1).split("\\.");
                    idtyp = Integer.parseInt(vals[0]);
                    ntimes = Integer.parseInt(vals[1]);
                }

                j++;

                if (j < FTyp.size()) {
                    // busca la ultima linea antes de @FINDETALLE
                    k = j;
                    do {
                        // Without a closing @FINDETALLE, the block shrinks to the single line
                        // after the marker.
                        if (k >= FTyp.size()) {
                            k = j;
                            break;
                        }
                        ALine = FTyp.get(k);
                        if (ALine.indexOf("@FINDETALLE") >= 0) {
                            k--;
                            break;
                        }
                        k++;
                    } while (true);
                    fin = k;

                    nlineas = fin - j + 1;	// cantidad de lineas con datos de items

                    ALine = FTyp.get(j);

                    // Card lines are copied so each row is filled from the untouched template.
                    ArrayList<String> cards = new ArrayList<String>();
                    for (k=0; k<nlineas; k++) {
                        cards.add(FTyp.get(j+k));
                    }

                    ok = false;
                    n = 0;

                    for (k=0; k<FCampos.size(); k++) {
                        FCampo campo = FCampos.get(k);
                        if (campo.id == idtyp) {
                            ok = true;
                            // A change of row flushes the filled card and resets it from the
                            // template; row is compared with the count of flushed cards, so rows
                            // must run 0, 1, 2 without gaps.
                            if (campo.row != n) {
                                for (l=0; l<nlineas; l++) {
                                    FDoc.add(cards.get(l));
                                    cards.set(l, FTyp.get(j+l));    // prox item
                                }
                                n++;
                            }
                            for (l=0; l<nlineas; l++) {
                                ALine = cards.get(l);
                                ReplaceItem(campo.Nombre,campo.getValor() ,campo.getSize(),false);
                                cards.set(l, ALine);
                            }

                        } else if (ok) {
                            // The first non-matching value after the block's run ends the block,
                            // so any later values with this id are ignored.
                            for (l=0; l<nlineas; l++) {
                                FDoc.add(cards.get(l));
                            }
                            n++;
                            ok = false;
                            break;
                        }
                    }

                    if (ok) {
                        for (l=0; l<nlineas; l++) {
                            FDoc.add(cards.get(l));
                        }
                        n++;
                    }

                    // With a fixed count, the block's first template line, with every key blanked
                    // to spaces of its width, is added ntimes - n times; 2 rows with ntimes 5 add
                    // 3 lines.
                    if (ntimes > 0) {
                        ALine = FTyp.get(j);

                        for (k=0; k<FCampos.size(); k++) {
                            FCampo campo = FCampos.get(k);
                            ReplaceItem(campo.Nombre," ", 1, false);
                        }

                        for (k=1; k<=(ntimes - n); k++) {
                            FDoc.add(ALine);
                        }
                    }

                    // j now points at the last card line, so the increment at the loop end lands
                    // on @FINDETALLE, which clears enDetalle and is dropped.
                    j = fin;
                }

                agregarLinea = false;
                enDetalle = true;
            } else {
                agregarLinea = true;
            }

            if (ALine.indexOf("@FINDETALLE") >= 0) {
                enDetalle = false;
                agregarLinea = false;
            }

            // Id 0 values fill only lines outside a block; this also runs on the @FINDETALLE line,
            // but that line is not added.
            if (!enDetalle) {
                for (n=0; n<FCampos.size(); n++) {
                    FCampo campo = FCampos.get(n);
                    if (campo.id == 0) ReplaceItem(campo.Nombre,campo.getValor(),campo.getSize(),false);
                }
            }

            if (agregarLinea) FDoc.add(ALine);

            // An empty FTyp makes the first get throw, which printTyp turns into an empty result.
            if (++j >= FTyp.size()) break;
        } while (true);

    }

    /**
     * Each output line gets a trailing newline; any exception while parsing yields an empty string
     * instead of partial output.
     */
    public String printTyp(){
        String Result = "";
        try{
            parseTyp();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < FDoc.size(); i++) {
                sb.append(FDoc.get(i) + "\n");
            }
            Result = sb.toString();
        } catch (Exception ex){}
        return Result;
    }

}
