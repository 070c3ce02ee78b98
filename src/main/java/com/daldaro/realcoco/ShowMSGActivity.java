package com.daldaro.realcoco;

import androidx.appcompat.app.AppCompatActivity;

public class ShowMSGActivity extends AppCompatActivity {
}
