package org.taldevex.marine;

/**
 * Example of a Signal K update message:
 <pre>
 {"updates": [
   {
     "values": [
       {
         "path":"navigation.courseOverGroundTrue",
         "value":330.21
       },
       {
         "path":"navigation.speedOverGround",
         "value":7.46
       }
     ],
     "source": {
       "label":"GP",
       "type":"NMEA0183"
     },
     "timestamp":"2010-08-12T14:30:00.003Z"
   }
 ],
 "context": "vessels.urn:mrn:imo:mmsi:234567890"
}

</pre>
 *
 */
public class SignalK {

}
