/*
 * View object for showing a car park in the app: a TCarPark with its image list and its distance
 * attached. The one-argument constructor hands the source to TCarPark's own constructor, and
 * distance stays null until it is set.
 */
package com.talnemex.uupark.user.model.vo;

import com.talnemex.uupark.user.model.TCarPark;
import com.talnemex.uupark.user.model.TCarParkImg;

import java.util.List;

public class MobileCarParkVo extends TCarPark {
    private List<TCarParkImg> carParkImgs;
    private Double distance;

    public MobileCarParkVo(){}

    public MobileCarParkVo(TCarPark carPark) {
        super(carPark);
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public List<TCarParkImg> getCarParkImgs() {
        return carParkImgs;
    }

    public void setCarParkImgs(List<TCarParkImg> carParkImgs) {
        this.carParkImgs = carParkImgs;
    }
}
