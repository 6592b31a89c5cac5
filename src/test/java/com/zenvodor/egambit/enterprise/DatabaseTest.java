package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;

import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

import app.dashboard2.PlanRepository;
import app.device.agent.DeviceAgent;
import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.model.ScanRecord;
import app.packages.dao.PackageDao;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.ResultDao;
import app.packages.dao.SingleResultQuery;

import com.zenvodor.egambit.enterprise.data.AppDatabase;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;

public class DatabaseTest extends AppTest {

    @Test
    public void storesAndReadsBackAPackageItsResultAndARequest() {
        AppDatabase db = DeviceAgent.getDatabase();
        PackageDao packages = (PackageDao) db.getPackageDao();
        ResultDao results = (ResultDao) db.getStatsDao();
        AndroidPackage pkg = new AndroidPackage();
        pkg.name = "com.example.notes";
        pkg.hash = "aa11";
        pkg.label = "Notes";
        pkg.version = 7;
        long id = Single.fromCallable(() -> packages.insert(pkg)).subscribeOn(Schedulers.io()).blockingGet();
        ScanRecord result = new ScanRecord();
        result.packageId = id;
        result.score = 3;
        result.rating = 2;
        result.vtreport = "report";
        Single.fromCallable(() -> results.insertAdapter.insertAndReturnId(result)).subscribeOn(Schedulers.io()).blockingGet();
        long requestId = PlanRepository.insertPlan(id, 4, 1, 0).subscribeOn(Schedulers.io()).blockingGet();

        AndroidPackage stored = packages.findByName("com.example.notes").subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(id, stored.id);
        assertEquals("aa11", stored.hash);
        assertEquals(7, stored.version);
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM results WHERE results.packageId = ?", 1);
        query.bindLong(1, id);
        ScanRecord storedResult = (ScanRecord) RxRoom.createSingle(new SingleResultQuery(results, query)).subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(3, storedResult.score);
        assertEquals(2, storedResult.rating);
        NetworkRequest request = ((RequestDaoImpl) db.getRequestDao()).getRequestById(requestId).subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(id, (long) request.packageId);
        assertEquals(4, request.endpoint);
        assertEquals(1, request.status);
    }
}
