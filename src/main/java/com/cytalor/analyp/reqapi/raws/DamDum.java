/*
 * Holds a boolean and a string in package-private fields, with no methods.
 */
package com.cytalor.analyp.reqapi.raws;

class DamDum {

     boolean mustSave;
     String savedData;

}
