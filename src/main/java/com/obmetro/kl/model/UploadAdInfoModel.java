/*
 * A Sugar ORM record, kept in its own table, of four counters tied to the int it. The pop, finish,
 * click and close counters start at 0, and the constructors set ok.
 */
package com.obmetro.kl.model;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class UploadAdInfoModel extends SugarRecord {
    @Unique
    int it;
    int pop = 0;
    int finish = 0;
    int click = 0;
    int close = 0;
    int ok;
    /**
     * Sugar ORM needs this no-argument constructor to build records when it reads rows.
     */
    public UploadAdInfoModel() {
        super();
    }

    public UploadAdInfoModel(int it, int ok) {
        this.it = it;
        this.ok = ok;
    }

    public UploadAdInfoModel(int it, int pop, int finish, int click, int close, int ok) {
        this.it = it;
        this.pop = pop;
        this.finish = finish;
        this.click = click;
        this.close = close;
        this.ok = ok;
    }

    public int getIt() {
        return it;
    }

    public void setIt(int it) {
        this.it = it;
    }

    public int getPop() {
        return pop;
    }

    public void setPop(int pop) {
        this.pop = pop;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getClick() {
        return click;
    }

    public void setClick(int click) {
        this.click = click;
    }

    public int getClose() {
        return close;
    }

    public void setClose(int close) {
        this.close = close;
    }

    public int getOk() {
        return ok;
    }

    public void setOk(int ok) {
        this.ok = ok;
    }
}
