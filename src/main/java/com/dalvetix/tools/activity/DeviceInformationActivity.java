/*
 * Shows the device-information strings passed in the launching Intent in a two-line list, each
 * beside a fixed label. Label i is paired with value i, and labels without a matching value show
 * an empty string.
 */
package com.dalvetix.tools.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dalvetix.tools.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceInformationActivity extends AppCompatActivity {

    public static final String DEVICE_INFORMATION_LIST = "DEVICE_INFORMATION_LIST";
    /**
     * Values are paired with these labels by position, so this order decides which value each
     * label receives.
     */
    private final List<String> labels = new ArrayList<String>() {{
        add("Manufacturer Name");
        add("Model Number");
        add("Serial Number");
        add("Firmware Revision");
        add("Hardware Revision");
        add("Software Revision");
        add("System ID");
        add("Regulatory\nCertification Data");
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_information);

        ArrayList<String> values = getIntent().getStringArrayListExtra(DEVICE_INFORMATION_LIST);

        List<Map<String, String>> mapList = new ArrayList<>();
        int i = 0;
        for (String label : labels) {
            Map<String, String> map = new HashMap<>();
            map.put("label", label);

            String value = "";
            // With only five values, for example, the last three labels keep "" because get throws
            // for indexes 5 to 7.
            try {
                value = values.get(i);
            } catch (IndexOutOfBoundsException e) {
                // do nothing
            }

            map.put("value", value);

            mapList.add(map);
            i++;
        }

        // The map keys "label" and "value" bind to text1 and text2 of each row layout.
        SimpleAdapter adapter = new SimpleAdapter(this, mapList, R.layout.list_item_device_information, new String[]{"label", "value"}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
    }
}
