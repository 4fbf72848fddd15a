/*
 * Builds a map from device key ids to the input attributes an app requests, using a 32-slot table
 * in which slot k holds the app id served by device key k and 0 means free. setup copies the
 * request and lets processMappingTrigger pair ids 9 and 17 crosswise when its test passes. It then
 * hands every id still unplaced to processBC, which maps it to the device key of the same number.
 * parser finally inverts the table and keys each requested attribute by the device key that serves
 * it. The other compare and process methods fill the same shared table by id, exact capability,
 * capability mask or a button/touch swap, each taking only free slots from 1 upward and returning
 * the requests it could not place.
 */
package com.htc.vr.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

class DefaultMapping {
    final static String TAG = "InputDevMapping";
    final static String FMT_MAPPING = "(src, dst) ==> (%2d, %2d)";

    /**
     * Capability bit flags; a capability is an OR of these, so Button|Touch is 3 and
     * Button|Touch|Analog is 7.
     */
    class InputType {
        public static final int Button = 1;
        public static final int Touch = 2;
        public static final int Analog = 4;
        public static final int Analog_2D = 8;
    }

    public HashMap<Integer, InputAttribute> setup(DeviceInformation info, InputAttribute[] request) {
        // The stages consume the copy, while parser still needs the full original request so that
        // every requested attribute gets an entry in the result.
        InputAttribute[] appRequests = request.clone();
        Log.i(TAG, "InputDevice devCap:" + info);
        Log.i(TAG, "request count: " + request.length);
        // processBC, compareInputId and parser index this table directly by id, so every requested
        // id must be below 32. parser never reads slot 0, so slot 0 cannot hold a mapping.
        final int MAPPING_SIZE = 32;
        int[] dstKeyTable = new int[MAPPING_SIZE];

        // With no requests the table stays all free, and parser returns an empty map.
        if (appRequests.length == 0) {
            Log.i(TAG, "app dose not request input devcie");
            return parser(request, dstKeyTable);
        }

        // The single-pass loop lets each stage break out as soon as no requests remain.
        do {
            appRequests = processMappingTrigger(info, appRequests, dstKeyTable);
            if (appRequests.length == 0) { break; }

            // step : back compatibility handling
            appRequests = processBC(appRequests, dstKeyTable);
            if (appRequests.length == 0) { break; }

            // finished all compare
            warning("Unmapped InputDevice table", appRequests);
        } while (false);

        return parser(request, dstKeyTable);
    }

    /**
     * Inverts the table into srcKeyTable[appId] = device key, then keys each request by that
     * device key. Example: dstKeyTable[9] = 17 gives srcKeyTable[17] = 9, so the attribute with id
     * 17 is stored under key 9. Ids that no slot serves all land under key 0 and overwrite one
     * another, so only the last one stays. If two slots serve the same id, the higher slot wins.
     */
    static HashMap<Integer, InputAttribute> parser(InputAttribute[] reqArray, int[] dstKeyTable) {
        dump("srcKeyTable", dstKeyTable);

        int[] srcKeyTable = new int[dstKeyTable.length];
        for (int i=1; i<dstKeyTable.length; i++) {
            int server = dstKeyTable[i];
            if (server != 0)//filter
                srcKeyTable[server] = i;
        }
        dump("dstKeyTable", srcKeyTable);

        HashMap<Integer, InputAttribute> result = new HashMap<Integer, InputAttribute>();
        StringBuilder warnings = null;
        for (InputAttribute attr : reqArray) {
            result.put(srcKeyTable[attr.getId()], attr);
            // Unplaced ids are collected into one log line; ids 3 and 5 give "3  5 ".
            if (srcKeyTable[attr.getId()] == 0) {
                if (warnings == null) {
                    warnings = new StringBuilder();
                    warnings.append(attr.getId());
                } else {
                    warnings.append(" " + attr.getId());
                }
                warnings.append(" ");
            }
        }
        if (warnings != null) {
            Log.i(TAG, "Warning: " + warnings + " is not found");
        }
        dump(result);
        return result;
    }

    /**
     * Maps a request to the device key of the same number when devCap reports a nonzero capability
     * for that id, and returns the other requests for the next stage.
     */
    static InputAttribute[] compareInputId(DeviceInformation devCap, InputAttribute[] request, int[] dstKeyTable) {
        dump("++++++++++++++++++++++ compareInputId", request);
        ArrayList<InputAttribute> inputRequest = new ArrayList();
        for (InputAttribute attr : request) {
            int appId = attr.getId();
            int devMappedKey = devCap.getCapability(appId);
            if (devMappedKey != 0) {
                dump(appId, appId);
                dstKeyTable[appId] = appId;
            } else {
                inputRequest.add(attr);
            }
        }
        dump("---------------------- compareInputId", dstKeyTable);
        return inputRequest.toArray(new InputAttribute[inputRequest.size()]);
    }

    /**
     * For axis type 1, the analog bits are replaced by Analog_2D while Button and Touch are kept;
     * a capability of 7 becomes (7 & 3) | 8 = 11.
     */
    static int getCapability(InputAttribute node) {
        int cap = node.getCapability();
        if (node.getAxisType() == 1) {
            // use 0011 to replace it
            cap = (cap & (InputType.Button | InputType.Touch)) | InputType.Analog_2D;
        }
        return cap;
    }

    static int getCapability(DeviceInformation devCap, int key) {
        int cap = devCap.getCapability(key);
        // containsKey is checked first because get on a missing key returns null, which would
        // throw when unboxed for the == 1 comparison.
        if (devCap.getAxisType().containsKey(key) &&
                devCap.getAxisType().get(key) == 1) {
            // use 0011 to replace it
            cap = (cap & (InputType.Button | InputType.Touch)) | InputType.Analog_2D;
        }
        return cap;
    }


    /**
     * Returns the request unchanged unless the test passes and the partner trigger slot is free.
     * In that case it maps that slot to the requested trigger id and drops that request. Example:
     * for a requested trigger id 17 with slot 9 free, it sets dstKeyTable[9] = 17, so device key 9
     * serves app id 17.
     */
    static InputAttribute[] processMappingTrigger(DeviceInformation devCap, InputAttribute[] request, int[] dstKeyTable) {
        dump("++++++++++++++++++++++ processMappingTrigger", request);
        // Only this copy shrinks; every path that maps nothing returns the untouched request.
        ArrayList<InputAttribute> inputRequest = new ArrayList();// new request for next compare
        for (InputAttribute attr : request) {
            inputRequest.add(attr);
        }

        final int TRIGGER = 9;
        InputAttribute reqTrigger = null;
        int supportID = 0;
        for (InputAttribute attr : request) {
            int appId = attr.getId();
            if (attr.getCapability() != 0) {
                // Bit appId of supportID records that the request has a nonzero capability for
                // that id; for id 9 this is 512. Java wraps shift distances of 32 or more, which
                // is another reason ids stay below 32.
                supportID |= (1<<appId);
            }

            if (appId == TRIGGER || appId == TRIGGER+8) {
                // If several requests carry id 9 or 17, the last one is kept.
                reqTrigger = attr;
            }
        }

        int devBtnTouch = devCap.getButton() | devCap.getTouch();
        int devCaps = devBtnTouch | devCap.getAnalog();
        Log.i(TAG, "src  " + Utils.getBitmaskString(devCaps));
        Log.i(TAG, "dst  " + Utils.getBitmaskString(supportID));
        // triggerTouchTest holds only when getValueBoolean gives different answers for positions 9
        // and 17, in devCaps and in supportID alike.
        boolean triggerTouchTest = (Utils.getValueBoolean(devCaps, TRIGGER) ^ Utils.getValueBoolean(devCaps, TRIGGER+8)) &
                (Utils.getValueBoolean(supportID, TRIGGER) ^ Utils.getValueBoolean(supportID, TRIGGER+8));

        // The mapping also needs getValueBoolean at position 9 to differ between supportID and
        // devCaps.
        if ((Utils.getValueBoolean(supportID, TRIGGER) ^ Utils.getValueBoolean(devCaps, TRIGGER)) & triggerTouchTest) {
            if (reqTrigger.getId() == TRIGGER + 8 && dstKeyTable[TRIGGER] == 0) {
                dump(TRIGGER, reqTrigger.getId());
                dstKeyTable[TRIGGER] = reqTrigger.getId();
            } else if (reqTrigger.getId() == TRIGGER && dstKeyTable[TRIGGER + 8] == 0) {
                dump(TRIGGER + 8, reqTrigger.getId());
                dstKeyTable[TRIGGER + 8] = reqTrigger.getId();
            } else {
                Log.i(TAG, "***************** ERROR *****************");
                Log.d(TAG, "dst: " + reqTrigger.getId());
                return request;
            }
            inputRequest.remove(reqTrigger);
        } else {
            Log.i(TAG, "---------------------- processMappingTrigger not do");
            return request;
        }

        dump("---------------------- compareInputId", dstKeyTable);
        return inputRequest.toArray(new InputAttribute[inputRequest.size()]);
    }

    /**
     * Maps every remaining request id to the device key of the same number, overwriting whatever
     * that slot held. It returns an empty array, so setup stops after this stage.
     */
    static InputAttribute[] processBC(InputAttribute[] request, int[] dstKeyTable) {
        dump("++++++++++++++++++++++ processBC", request);
        ArrayList<InputAttribute> inputRequest = new ArrayList();// new request for next compare
        for (InputAttribute attr : request) {
            int appId = attr.getId();
            dstKeyTable[appId] = appId;
        }

        dump("---------------------- processBC", dstKeyTable);
        Log.i(TAG, "---------------------- processBC");
        return inputRequest.toArray(new InputAttribute[inputRequest.size()]);
    }



    /**
     * Gives each request the first free slot, from 1 upward, whose normalized device capability
     * exactly equals the request's normalized capability; a taken slot is not reused.
     */
    static InputAttribute[] compareCapability(DeviceInformation devCap, InputAttribute[] request, int[] dstKeyTable) {
        dump("++++++++++++++++++++++ comparePartialCapability", request);
        ArrayList<InputAttribute> inputRequest = new ArrayList();// new request for next compare
        for (InputAttribute attr : request) {
            boolean isigore = false;
            int appId = attr.getId();
            int appCap = getCapability(attr);
            for (int i=1; i<dstKeyTable.length; i++) {
                if (dstKeyTable[i] == 0 && (appCap == getCapability(devCap, i))) {
                    dump(i, appId);
                    dstKeyTable[i] = appId;
                    isigore = true;
                    break;
                }
            }
            if (!isigore) {
                inputRequest.add(attr);
            }
        }
        dump("---------------------- comparePartialCapability", dstKeyTable);
        return inputRequest.toArray(new InputAttribute[inputRequest.size()]);
    }

    /**
     * Matches on the capMask bits only: the request must have all of them, and so must the slot's
     * raw device capability. Example: with capMask Button (1), a request of 3 qualifies, and the
     * first free slot with capability 5 takes it.
     */
    static InputAttribute[] comparePartialCapability(DeviceInformation devCap, InputAttribute[] request, int[] dstKeyTable, int capMask) {
        dump("++++++++++++++++++++++ comparePartialCapability: "+capMask, request);
        ArrayList<InputAttribute> inputRequest = new ArrayList();// new request for next compare
        for (InputAttribute attr : request) {
            boolean isigore = false;
            int appId = attr.getId();
            int appCap = getCapability(attr) & capMask;

            if (appCap == capMask) {
                for (int i=1; i<dstKeyTable.length; i++) {
                    if (dstKeyTable[i] == 0 && (devCap.getCapability(i) & capMask) == capMask) {
                        dump(i, appId);
                        dstKeyTable[i] = appId;//mapping;
                        isigore = true;
                        break;
                    }
                }
            }
            if (!isigore) {
                inputRequest.add(attr);
            }
        }
        dump("---------------------- comparePartialCapability: ", dstKeyTable);
        return inputRequest.toArray(new InputAttribute[inputRequest.size()]);
    }


    /**
     * Lets a button request take a free slot that offers touch, or a touch request take a slot
     * that offers a button. A request with both bits can match either kind of slot, and the first
     * free match wins.
     */
    static InputAttribute[] processExchangeButtonTouch(DeviceInformation devCap, InputAttribute[] request, int[] dstKeyTable) {
        dump("++++++++++++++++++++++ processExchangeButtonTouch", request);
        ArrayList<InputAttribute> inputRequest = new ArrayList();// new request for next compare
        for (InputAttribute attr : request) {
            boolean isigore = false;
            int appId = attr.getId();
            int appCap = getCapability(attr);
            for (int i=1; i<dstKeyTable.length; i++) {
                if (dstKeyTable[i] == 0) {
                    int devCapability2 = devCap.getCapability(i);
                    Log.i(TAG, String.format("(id, cap) src (%2d, %d), dst(%2d, %d)", i, devCapability2, appId, appCap));
                    if (((appCap & InputType.Button) == InputType.Button && (devCapability2 & InputType.Touch) == InputType.Touch) ||
                            ((appCap & InputType.Touch) == InputType.Touch && (devCapability2 & InputType.Button) == InputType.Button)) {
                        dump(i, appId);
                        dstKeyTable[i] = appId;
                        isigore = true;
                        break;
                    }
                }
            }
            if (!isigore) {
                inputRequest.add(attr);
            }
        }
        dump("---------------------- processExchangeButtonTouch: ", dstKeyTable);
        return inputRequest.toArray(new InputAttribute[inputRequest.size()]);
    }


    static void dump(InputAttribute[] request) {
    }

    static void dump(String logTag, InputAttribute[] request) {
    }

    static void dump(String logTag, int[] dstKeyTable) {
    }



    static void dump(int src, int dst) {
    }

    static void dump(HashMap<Integer, InputAttribute> result) {
    }

    /**
     * Formats each request as " (id, capability, axisType)", for example " (9, 3, 0)".
     */
    static StringBuilder convert(InputAttribute[] inputRequest) {
        StringBuilder r1 = new StringBuilder();
        for (InputAttribute attr : inputRequest) {
            r1.append(" " + String.format("(%d, %d, %d)", attr.getId(), attr.getCapability(), attr.getAxisType()));
        }
        return r1;
    }

    static void warning(String tag, InputAttribute[] request) {
        StringBuilder r1 = convert(request);
        // Logs only when at least one request remains.
        if (r1.length() > 0) {
            Log.d(TAG, "Item(dst, cap) =>" + r1);
        }
    }

}
