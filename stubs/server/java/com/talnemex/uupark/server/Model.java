/*
 * The server stand-in: a stand-in for the app's HTTP server, written for this project's tests.
 * Not the real server. This file holds its JSON models; JSON keys are the field names (as the
 * app's Gson models expect) and amounts are integers in fen. Fields marked @Hidden are server
 * state, read from the seed file but never sent to the app.
 */
package com.talnemex.uupark.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;

final class Model {
    private Model() {
    }

    /** Marks a field that is kept by the server but left out of every response. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Hidden {
    }

    /** The response envelope. */
    static class Result {
        int code;
        String msg;
        Object data;

        Result(int code, String msg, Object data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }

    static class TUser {
        int id;
        String phone;
        String name;
        Integer sex;
        String birthday;
        String head_img;
    }

    static class Session {
        TUser user;
        String token;
        long timestamp;
    }

    static class TUserCar {
        int id;
        String car_no;
        String province;
        @Hidden Integer car_type;
    }

    static class TCarType {
        int id;
        String type_name;
    }

    static class TCarPark {
        int id;
        String name;
        double lat;
        double lng;
        Integer league;
        Integer last;
        Integer price;
        Integer parking_count;
        String park_phone;
        String address;
        String main_img;
        @Hidden String province;
        @Hidden String city;
        @Hidden String district;
        @Hidden List<String> images;

        TCarPark() {
        }

        TCarPark(TCarPark p) {
            id = p.id;
            name = p.name;
            lat = p.lat;
            lng = p.lng;
            league = p.league;
            last = p.last;
            price = p.price;
            parking_count = p.parking_count;
            park_phone = p.park_phone;
            address = p.address;
            main_img = p.main_img;
        }
    }

    static class TCarParkImg {
        String image;

        TCarParkImg(String image) {
            this.image = image;
        }
    }

    /** TCarPark plus its pictures and the distance in km from the asked point (null if none). */
    static class MobileCarParkVo extends TCarPark {
        List<TCarParkImg> carParkImgs = new ArrayList<TCarParkImg>();
        Double distance;

        MobileCarParkVo(TCarPark p, Double distance) {
            super(p);
            if (p.images != null) {
                for (String image : p.images) {
                    carParkImgs.add(new TCarParkImg(image));
                }
            }
            this.distance = distance;
        }
    }

    static class MobileCarParkCountVo {
        String province;
        String city;
        String district;
        int count;
    }

    static class MobileParkOrderVo {
        int id;
        int car_park_id;
        String park_image;
        String park_name;
        String park_address;
        String park_start;
        String park_end;
        String order_no;
        Integer price;
        Integer unit_price;
        Integer total_price;
        Integer pay_price;
        Integer time_count;
        Integer league;
        String pay_way;
        double lat;
        double lng;
        @Hidden int userId;
        @Hidden String shroffId;
        @Hidden long startMillis;
    }

    static class MobileUserIncomeVo {
        String date_str;
        int income_type;
        int recharge_money;
        int handsel_money;
        int refund_handsel_money;
        int refund_recharge_money;
        int pay_price;
        String create_time;
        String order_no;
        String pay_way;
        @Hidden long millis;
    }

    static class MobileUserWalletVo {
        int money;
        List<String> dateList = new ArrayList<String>();
        List<MobileUserIncomeVo> incomeVos = new ArrayList<MobileUserIncomeVo>();
    }

    static class MobileUserMessageVo {
        int id;
        String title;
        String content;
        String create_time;
        int is_read;
    }

    static class RechargeProduct {
        int id;
        int money;
        int handsel_money;
        String name;
    }

    static class RechargeOrder {
        int id;
        String order_no;
        int money;
        int handsel_money;
        String pay_way;
        int status;
        @Hidden int userId;
    }

    static class Version {
        int id;
        int type;
        String version_name;
        int version_code;
        String url;
        String info;
        String create_time;
        String update_time;
    }

    static class Feedback {
        String phone;
        String name;
        String content;
        String create_time;
    }

    /** One user's server-side state. */
    static class Account {
        TUser user = new TUser();
        String password;
        String token;
        String device;
        int money;
        String pushId;
        String deviceType;
        List<TUserCar> cars = new ArrayList<TUserCar>();
        List<MobileUserIncomeVo> bills = new ArrayList<MobileUserIncomeVo>();
        List<MobileUserMessageVo> messages = new ArrayList<MobileUserMessageVo>();
    }

    /** The seed file, uupark-seed.json. */
    static class Seed {
        List<SeedUser> users;
        List<TCarType> carTypes;
        List<TCarPark> parks;
        List<RechargeProduct> products;
        Version version;
        String apkPath;
    }

    static class SeedUser {
        int id;
        String phone;
        String password;
        String name;
        Integer sex;
        String birthday;
        String head_img;
        int money;
        List<TUserCar> cars;
    }
}
